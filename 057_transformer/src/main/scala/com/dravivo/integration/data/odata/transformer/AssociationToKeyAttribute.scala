package com.dravivo.integration.data.odata.transformer

import java.util.UUID

import com.dravivo.datastorage.model.Model.{ModelEntityType, ModelMemberType}
import com.dravivo.datastorage.model.MemberDataType
import com.dravivo.datastorage.oqltree.transformations.Transformations.{In, _}
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.query.plans.Select
import com.dravivo.datastorage.query.resolved._
import com.dravivo.integration.data.internal.InternalIntegrationData
import com.dravivo.integration.model.Transformer
import com.dravivo.integration.util.ModelODataEntityUtil.RichModelODataEntity

import scala.collection.JavaConverters._

/**
 * Rewrites association references in a query into attribute references on the entity that owns the
 * association, so they can be expressed as OData key paths.
 */
case class AssociationToKeyAttribute(integrationData: InternalIntegrationData) extends Transformer[QueryDef] {

  override def transform(queryDef: QueryDef): QueryDef = {
    // Only the query is rewritten; every other field of the QueryDef is carried over by copy.
    queryDef.copy(query = transform(queryDef.query))
  }

  private def transform(queryDef: Select): Select = {
    queryDef.transform().downWithContext {

      // Every association is replaced, whatever context it appears in.
      case In(association: ResolvedAssociation, AnyContext()) =>
        transformAssociation(association)
    }
  }

  private def transformAssociation(association: ResolvedAssociation): ResolvedAttribute = {
    // Filtering on association is filtering on the ID of the entity on the 'other' side
    // which is: other side entity → other side keyfield.

    // Model flow:
    //  - Find entity on this side based on association.resolvedPath.origin.entityType
    //  - Find OData NavigationProperty on this entity for the association
    //  - Find other side entity through the meta association
    //  - Create attribute name for this NavigationProperty
    //      <association attribute name>/<other side key attribute name>
    //  - Create a 'fake' Attribute
    //      - resolvedPath.origin = table of this side entity type
    //      - resolvedPath.path = path of association.resolvedPath
    //      - attribute.attributeType.id = association.associationType.id
    //      - attribute.attributeType.name = created attribute name
    //      - attribute.attributeType.parent = this side entity type

    val thisSideEntityType = association.resolvedPath.origin.asInstanceOf[ResolvedTable].entityType
    val thisSideODataEntity = integrationData.model.oDataEntities(thisSideEntityType.name)
    val associationName = association.associationType.name

    // The origin must be a ResolvedTable and the entity must expose a navigation property for this
    // association.
    val navProp = thisSideODataEntity.getNavigationProperties.asScala.find { properties =>
      properties.getAssociation == associationName
    } match {
      case Some(n) ⇒ n
    }

    val metaAssociation = integrationData.core.getMetaAssociation(associationName)
    val otherSideMetaObject = thisSideODataEntity.otherSide(metaAssociation)
    val otherSideODataEntity = integrationData.model.oDataEntities(otherSideMetaObject.getName)

    // For navigation property "Orders" and other side key "ID", the name becomes "Orders/ID".
    val attributeName = navProp.getName + "/" + otherSideODataEntity.keyName

    // The association's id is reused, and its path is kept with this side's table as origin.
    ResolvedAttribute(SimpleIdAttributeType(association.associationType.id, attributeName, thisSideEntityType),
                      ResolvedPath(ResolvedTable(thisSideEntityType), association.resolvedPath.path))
  }

  private case class SimpleIdAttributeType(override val id: UUID,
                                           override val name: String,
                                           override val parent: ModelEntityType) extends ModelMemberType {

    /**
     * Flagged as an ID attribute with a Long type; only id, name and parent differ per
     * association.
     */
    override val dataType: MemberDataType = MemberDataType.Long(0)
    override val isIdAttribute = true
  }
}
