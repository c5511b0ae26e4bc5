/*
 * Turns association query definitions into schema associations for one OData entity. Each object
 * or id query is resolved to its meta association and matched to one of the entity's navigation
 * properties. It is then paired with a child schema entity built for the other side; object
 * queries pass their nested object query into that child, id queries do not.
 */
package com.dravivo.integration.data.odata.querySchema

import com.dravivo.datastorage.query._
import com.dravivo.integration.data.internal.InternalIntegrationData
import com.dravivo.integration.data.odata.ODataEntity
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject

object SchemaAssociations {

  def apply(
    associationQueries: List[AssociationQueryDef])(
    oDataEntity: ODataEntity)(
    integrationData: InternalIntegrationData
  ): List[SchemaAssociation] = {
    def constructSchemaAssociation(
      associationName: String,
      childSchemaEntity: IMetaObject => SchemaEntity
    ): SchemaAssociation = {
      val metaAssociation = integrationData.core.getMetaAssociation(associationName)
      // Only the first navigation property that names this association is used; if none does, the
      // whole call throws instead of skipping the query.
      val navProp = (oDataEntity.navigationProperties collectFirst {
        case navProp if navProp.association == associationName => navProp
      }).getOrElse(throw notNavigableException(metaAssociation.getName, oDataEntity.entity))
      // The entity on the far side of the association, seen from this OData entity
      val otherEntity: IMetaObject = if (navProp.thisSideIsParent) metaAssociation.getChild else metaAssociation.getParent
      SchemaAssociation(metaAssociation, navProp.name, childSchemaEntity(otherEntity))
    }

    // Query definitions of any other kind are dropped silently by collect, so the result can be
    // shorter than the input.
    associationQueries collect {
      case assocQuery: AssociationObjectQueryDefLike => constructSchemaAssociation(
        assocQuery.associationType.name,
        otherEntity => SchemaEntity(integrationData, assocQuery.objectQuery, otherEntity)
      )
      case assocQuery: AssociationIdQueryDef => constructSchemaAssociation(
        assocQuery.associationType.name,
        otherEntity => SchemaEntity(integrationData, otherEntity)
      )
    }
  }

  private def notNavigableException(metaAssociationName: String, entityName: String) = {
    new DravivoRuntimeException(s"Association '$metaAssociationName' is not navigable from entity '$entityName'")
  }

}
