/*
 * Matches a published REST resource's data members against entity metadata to decide which
 * attributes and associations a REST request may read, which database columns to fetch and which
 * exposed names to use. Member lists come from the resource's data entity child members, split by
 * kind. The meta lookups resolve these members on an IMetaObject and drop any member without
 * metadata access or with a hidden system name. The filtered variants also narrow the result by
 * the query's selection, and getRequiredColumns builds a column list from them. The exposed-name
 * lookups fail with a 500, and identifier checks fail with a 400.
 */
package com.dravivo.integration.rest

import com.dravivo.core.ICore
import com.dravivo.datastorage.QueryBuilder._
import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.{ModelPublishedRestResource, ModelPublishedRestServiceBase}
import com.dravivo.integration.model.webservices._
import com.dravivo.integration.rest.query.DataQuery
import com.dravivo.integration.util.StringUtil._
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject, IMetaPrimitive}
import com.dravivo.util.paths.Paths._

import scala.collection.JavaConverters._

object RestUtil {

  /**
   * Keys each resource by its path; if two resources share a path, toMap keeps the later one.
   */
  def getRestResourcesByPath(service: ModelPublishedRestServiceBase): Map[String, ModelPublishedRestResource] = {
    service.getResources.asScala
      .map((res: ModelPublishedRestResource) => res.getPath -> res)
      .toMap
  }

  /**
   * collect keeps only members of the matched class, in model order, and yields an empty list when
   * there are none.
   */
  def getSystemIdDataAttributes(resource: ModelPublishedRestResource): List[ModelSystemIdDataAttribute] = {
    resource.getDataEntity.getChildMembers.asScala.toList.collect {
      case dam: ModelSystemIdDataAttribute => dam
    }
  }

  def getDataAttributes(resource: ModelPublishedRestResource): List[ModelDataAttribute] = {
    resource.getDataEntity.getChildMembers.asScala.toList.collect {
      case dam: ModelDataAttribute => dam
    }
  }

  private def getDataAssociations(resource: ModelPublishedRestResource): List[ModelDataAssociation] = {
    resource.getDataEntity.getChildMembers.asScala.toList.collect {
      case dam: ModelDataAssociation => dam
    }
  }

  def getMetaPrimitives(entity: IMetaObject, resource: ModelPublishedRestResource, context: IContext): List[IMetaPrimitive] = {
    // Each exposed attribute is resolved by its derived attribute name, then kept only if readable
    // and not a hidden system attribute such as __UUID__.
    val metaPrimitives = getDataAttributes(resource).map(da => entity.getMetaPrimitive(getAttributeName(da.getAttribute)))
    metaPrimitives.filter(canRead(_, context))
  }

  def getMetaAssociations(entity: IMetaObject, resource: ModelPublishedRestResource, context: IContext): List[IMetaAssociation] = {
    // Associations are resolved through the parent side of the entity, then filtered with the
    // association overload of canRead.
    val metaAssociations = getDataAssociations(resource).map(da => entity.getMetaAssociationParent(da.getAssociation))
    metaAssociations.filter(canRead(_, context))
  }

  def getFilteredMetaPrimitives(entity: IMetaObject, dataQuery: DataQuery, context: IContext): List[IMetaPrimitive] = {
    // An empty selection keeps every readable primitive; otherwise names must match exactly, so
    // selection List("Name") keeps only the primitive named Name.
    getMetaPrimitives(entity, dataQuery.resource, context)
      .filter(p => dataQuery.selection.isEmpty || dataQuery.selection.contains(p.getName))
  }

  def hasFilteredIdMetaPrimitive(entity: IMetaObject, dataQuery: DataQuery, context: IContext): Boolean = {
    // The result depends only on the resource exposing a system id attribute and on the selection
    // being empty or naming the id constant; entity metadata is not consulted.
    val systemIdDataAttributes = RestUtil.getSystemIdDataAttributes(dataQuery.resource)
    systemIdDataAttributes.nonEmpty &&
      (dataQuery.selection.isEmpty || dataQuery.selection.contains(IntegrationConstants.IdAttributeName))
  }

  def hasFilteredMetaPrimitive(name: String, entity: IMetaObject, dataQuery: DataQuery, context: IContext): Boolean = {
    val dataAttributes = RestUtil.getDataAttributes(dataQuery.resource)
    // True only when the resource exposes an attribute with this name and the selection is empty
    // or contains it.
    dataAttributes.exists(da => hasName(da, name)) && (dataQuery.selection.isEmpty || dataQuery.selection.contains(name))
  }

  def getFilteredMetaAssociations(entity: IMetaObject, dataQuery: DataQuery, context: IContext): List[IMetaAssociation] = {
    getMetaAssociations(entity, dataQuery.resource, context)
      .filter(p => dataQuery.selection.isEmpty || dataQuery.selection.contains(p.getName splitTakeLast "."))
  }

  private def hasName(dataAttribute: ModelDataAttribute, name: String): Boolean = {
    name == getAttributeName(dataAttribute.getAttribute)
  }

  private def canRead(metaPrimitive: IMetaPrimitive, context: IContext): Boolean = {
    metaPrimitive.hasMetaDataAccess(context) && !isHiddenSystemAttribute(metaPrimitive.getName)
  }

  /**
   * These names are excluded even when metadata access is granted.
   */
  private def isHiddenSystemAttribute(primitiveName: String): Boolean = primitiveName match {
    case "__FileName__" => true
    case "__UUID__" => true
    case _ => false
  }

  private def canRead(metaAssociation: IMetaAssociation, context: IContext): Boolean = {
    metaAssociation.hasMetaDataAccess(context) && !isHiddenSystemAssociation(metaAssociation.getName)
  }

  /**
   * The thumbnail association is excluded even when metadata access is granted.
   */
  private def isHiddenSystemAssociation(associationName: String): Boolean = associationName match {
    case "System.Thumbnail_Image" => true
    case _ => false
  }

  def getRequiredColumns(context: IContext, integration: InternalIntegration, dataQuery: DataQuery): Seq[Column] = {
    val entity = integration.core.getMetaObject(dataQuery.resource.getDataEntity.getEntity)
    val requiredMetaPrimitives = getFilteredMetaPrimitives(entity, dataQuery, context)
    val requiredMetaAssociations = getFilteredMetaAssociations(entity, dataQuery, context)
    val hasFileDocumentContentsAttribute = entity.isFileDocument && requiredMetaPrimitives.exists(p => p.getName == "Contents")
    // File contents or virtual attributes require the whole entity to be retrieved
    val needFullEntity = hasFileDocumentContentsAttribute || requiredMetaPrimitives.exists(p => p.isVirtual)

    // Each entity primitive must pass shouldBeInDatabaseSchema, so the column list follows the
    // entity's own member order rather than the resource's.
    val primitiveColumns = entity.getMetaPrimitives().asScala
      .filter(mp => shouldBeInDatabaseSchema(integration, context, entity.getName, needFullEntity, requiredMetaPrimitives, mp))
      .map(mp => new EntityColumn(mp.getName))
      .toList
    // When the full entity is needed, every parent association is included regardless of access;
    // each becomes a column pointing at the associated object's id.
    val associationColumns = entity.getMetaAssociationsParent().asScala
      .filter(ma => needFullEntity || (ma.hasMetaDataAccess(context) && requiredMetaAssociations.contains(ma)))
      .map(ma => new AssociationColumn(ma.getName, "id"))
      .toList

    val dataAttributes = RestUtil.getDataAttributes(dataQuery.resource)
    // The id column always comes first, and changedDate comes second when the resource exposes it.
    // For example, primitives [Name] and associations [Owner] give id, changedDate, Name, Owner.
    if (dataAttributes.exists(da => hasName(da, "changedDate"))) {
      new EntityColumn("id") :: new EntityColumn("changedDate") :: primitiveColumns ::: associationColumns
    } else {
      new EntityColumn("id") :: primitiveColumns ::: associationColumns
    }
  }

  def hasReadableDataMember(integration: InternalIntegration, context: IContext,
                            resource: ModelPublishedRestResource, exposedMemberName: String): Boolean = {

    // Takes the first member whose exposed name matches; no match means not readable.
    val dataMember = resource.getDataEntity.getChildMembers.asScala.find(_.getExposedName == exposedMemberName)
    if (dataMember.isEmpty) {
      false
    } else {
      hasReadAccess(integration, context, resource, dataMember.get)
    }
  }

  private def hasReadAccess(integration: InternalIntegration, context: IContext, resource: ModelPublishedRestResource,
                            member: ModelDataMember): Boolean = {
    val entity = integration.core.getMetaObject(resource.getDataEntity.getEntity)

    member match {
      // The system id attribute is always readable; attributes and associations defer to their
      // metadata access for this context.
      case _: ModelSystemIdDataAttribute => true
      case a: ModelDataAttribute => entity.getMetaPrimitive(getAttributeName(a.getAttribute)).hasMetaDataAccess(context)
      case a: ModelDataAssociation => entity.getMetaAssociationParent(a.getAssociation).hasMetaDataAccess(context)
    }
  }

  /**
   * Throws a RestException with status 500 when no exposed attribute maps to the primitive's name.
   */
  def getExposedName(resource: ModelPublishedRestResource, metaPrimitive: IMetaPrimitive): String = {
    getDataAttributes(resource)
      .find(attr => getAttributeName(attr.getAttribute) == metaPrimitive.getName)
      .getOrElse(throw new RestException(500,
        s"Could not find exposed name for attribute in resource '${resource.getDataEntity.getExposedName}'."))
      .getExposedName
  }

  /**
   * Uses the first system id attribute when several exist.
   */
  def getExposedIdAttributeName(resource: ModelPublishedRestResource): String = {
    getSystemIdDataAttributes(resource).headOption
      .getOrElse(throw new RestException(500, "Could not map id attribute to exposed name."))
      .getExposedName
  }

  def getExposedName(resource: ModelPublishedRestResource, metaAssociation: IMetaAssociation): String = {
    // Compares the full association name, unlike the selection check, which uses the split name.
    getDataAssociations(resource)
      .find(_.getAssociation == metaAssociation.getName)
      .getOrElse(throw new RestException(500,
        s"Could not find exposed name for association in resource '${resource.getDataEntity.getExposedName}'."))
      .getExposedName
  }

  private def shouldBeInDatabaseSchema(integration: InternalIntegration, context: IContext, entityName: String,
                                       needFullEntity: Boolean, requiredMetaPrimitives: List[IMetaPrimitive],
                                       mp: IMetaPrimitive): Boolean = {
    // Contents of a file document, virtual primitives and binary primitives are never columns,
    // even when the full entity is needed. Other primitives are included either when the full
    // entity is needed or when they are readable and required.
    !isFileDocumentContentsAttribute(entityName, mp.getName, integration.core) &&
    !mp.isVirtual &&
    mp.getType != PrimitiveType.Binary &&
    (needFullEntity || (mp.hasMetaDataAccess(context) && requiredMetaPrimitives.contains(mp)))
  }

  private def isFileDocumentContentsAttribute(entityName: String, memberName: String, core: ICore): Boolean = {
    // True only for a member named Contents on an entity that core.isSubClassOf relates to
    // System.FileDocument.
    core.isSubClassOf("System.FileDocument", entityName) && "Contents".equals(memberName)
  }

  def verifyValidIdentifier(integration: InternalIntegration, id: String, logger: ILogNode): Unit = {
    val errorMessage: String = s"id '$id' is not a valid Dravivo Identifier."

    // Any exception from parsing or identifier creation is logged and becomes a 400. For example,
    // "abc" fails at toLong.
    val entity_id = try {
      val id_long = id.toLong
      val mx_id = integration.core.createDravivoIdentifier(id_long)
      mx_id.getEntityId
    } catch {
      case e: Exception =>
        logger.warn("Invalid identifier passed in REST request.", e)
        throw new RestException(400, errorMessage)
    }

    // A value that parses but has an entity id below 1 carries no entity information, so it is
    // also rejected with a 400.
    if (entity_id < 1) {
      logger.warn(s"Invalid identifier '$id' passed in REST request, it has no entity information.")
      throw new RestException(400, errorMessage)
    }
  }
}
