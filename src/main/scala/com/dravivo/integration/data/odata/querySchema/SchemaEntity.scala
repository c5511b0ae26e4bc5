/*
 * Builds a name-searchable schema description of one meta entity. It looks up the OData entity
 * under the meta object's name and takes attributes from the query when one is given, or else from
 * the entity. Associations come only from a query. Calls without a query produce an ID query with
 * no associations.
 */
package com.dravivo.integration.data.odata.querySchema

import com.dravivo.datastorage.query.QueryDef
import com.dravivo.integration.data.internal.InternalIntegrationData
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject

object SchemaEntity {
  def apply(integrationData: InternalIntegrationData, entity: IMetaObject): SchemaEntity =
    // Delegates with no query, so the result has isIdQuery true and an empty association list.
    apply(integrationData, None, entity)

  def apply(integrationData: InternalIntegrationData,
            queryDef: Option[QueryDef],
            entity: IMetaObject): SchemaEntity = {
    val core = integrationData.core
    val rootODataEntity = integrationData.model.oDataEntities(entity.getName)

    val schemaAttributes = queryDef match {
      case Some(query) => SchemaAttributes(query, rootODataEntity, core)
      case None        => SchemaAttributes(entity, rootODataEntity, core)
    }
    // The three curried argument lists are filled in order: association definitions, root OData
    // entity, integration data.
    val schemaAssociations =
      queryDef.map(_.associations)
        .map(SchemaAssociations(_)(rootODataEntity)(integrationData))
        .getOrElse(List())

    SchemaEntity(
      entity,
      schemaAttributes,
      schemaAssociations,
      isIdQuery = queryDef.isEmpty
    )
  }
}

case class SchemaEntity(entity: IMetaObject,
                        attributes: List[SchemaAttribute],
                        associations: List[SchemaAssociation],
                        isIdQuery: Boolean) {
  /**
   * find returns the first attribute whose name matches, so a repeated name resolves to its
   * earliest entry, and an unknown name gives None.
   */
  def attribute(name: String): Option[SchemaAttribute] =
    attributes.find(_.name == name)
  def association(name: String): Option[SchemaAssociation] =
    associations.find(_.name == name)
}
