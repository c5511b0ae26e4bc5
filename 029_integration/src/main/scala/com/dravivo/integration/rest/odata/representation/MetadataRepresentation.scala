/*
 * Prunes the stored OData metadata (EDMX) document so it shows only what the context may see. The
 * service metadata is parsed into a DOM. EntityType elements whose entity lacks metadata access
 * are removed first, then Property elements inside the remaining types, then EntitySet elements.
 * The pruned document is then serialized through store. The DOM lookups, entity filtering and
 * serialization come from MetaRepresentation, and this class adds the per-property check.
 */
package com.dravivo.integration.rest.odata.representation

import java.io.Writer

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelPublishedODataService
import com.dravivo.integration.model.webservices.{ModelDataAssociation, ModelDataAttribute, ModelDataEntity, ModelDataMember, ModelSystemIdDataAttribute}
import com.dravivo.integration.util.IteratorUtil._
import com.dravivo.integration.util.StringUtil._
import com.dravivo.integration.xml.DocumentBuilder
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.util.paths.Paths
import org.w3c.dom.{Element, Node, NodeList}

import scala.jdk.CollectionConverters._

/** Generates a filtered metadata representation for the requested OData service.
  *
  * Filtering out entities, attributes and associations for which the user
  * does not have necessary metadata access (both primitives and associations).
  *
  * @param integration [[com.dravivo.integration.internal.InternalIntegration InternalIntegration]] used to look up meta objects
  * @param context The context used for the authorization check
  * @param writer Used to write the representation
  * @param service The service to generate the representation of
  */
class MetadataRepresentation(integration: InternalIntegration, context: IContext,
                             writer: Writer, service: ModelPublishedODataService)
  extends MetaRepresentation(integration, context, writer) {

  override def write() {
    // EntityType Name attributes are matched against resource exposed names, while EntitySet Name
    // attributes are matched against resource paths, so two separate lookup maps are built.
    val resourcesByEntityExposedName = service.getResources.asScala.toBreakoutMap(_.getExposedName)
    val resourcesByEntitySetName = service.getResources.asScala.toBreakoutMap(_.getPath)
    val metadata = service.getMetadata
    val db = DocumentBuilder()
    val doc = db.parse(metadata.toInputStream)

    // <edmx:Edmx>
    val edmx = doc.getDocumentElement

    // <edmx:DataServices>
    val dataServices = getFirstChildElement(edmx, "edmx:DataServices")

    // <Schema>
    val schema = getFirstChildElement(dataServices, "Schema")

    // <EntityType>
    val entityTypeNodes = schema.getElementsByTagName("EntityType")
    // getElementsByTagName returns a live NodeList, so once entity types are removed here, the
    // loop below visits only the types that were kept.
    filterEntities(schema, entityTypeNodes, "Name", resourcesByEntityExposedName)

    for (i <- 0 until entityTypeNodes.getLength) {
      val entityTypeNode = entityTypeNodes.item(i)
      val entityType = toElement(entityTypeNode)
      // Only elements tagged exactly Property are checked; other child elements of the type are
      // left in place.
      val propertyNodes = entityType.getElementsByTagName("Property")
      val exposedName = getAttributeContent(entityType, "Name")
      // Throws if no resource has this exposed name, which aborts the whole write.
      val dataEntity = getDataEntity(exposedName, resourcesByEntityExposedName)
      filterMembers(entityType, propertyNodes, dataEntity)
    }

    // <EntityContainer>
    val entityContainer = getFirstChildElement(schema, "EntityContainer")

    // <EntitySet>
    val entitySets = entityContainer.getElementsByTagName("EntitySet")
    filterEntities(entityContainer, entitySets, "Name", resourcesByEntitySetName)

    store(doc)
  }

  /**
   * Matching nodes are collected into a sequence before any removal, because removing children of
   * a live NodeList while indexing it would shift later items and skip some of them.
   */
  private def filterMembers(parent: Node, nodeList: NodeList, dataEntity: ModelDataEntity) {
    val entity = dataEntity.getEntity
    val dataMembers = dataEntity.getChildMembers.asScala.toVector
    val toBeRemoved = for {
      i <- 0 until nodeList.getLength
      node = nodeList.item(i)
      if !hasMetaDataAccess(node, entity, dataMembers)
    } yield node

    toBeRemoved foreach parent.removeChild
  }

  /**
   * Finds the data member whose exposed name equals the Property Name. For example, Name="Price"
   * matching a ModelDataAttribute takes the attribute part of its path and asks that meta
   * primitive for access. Cases are tried in order, so a member that matches the system-id case is
   * always kept.
   */
  private def hasMetaDataAccess(propertyNode: Node, entity: String, dataMembers: Vector[ModelDataMember]) : Boolean = {
    val exposedName = getAttributeContent(propertyNode, "Name")
    val metaObject = integration.core.getMetaObject(entity)
    dataMembers.find(_.getExposedName == exposedName) match {
      case Some(x: ModelSystemIdDataAttribute) =>
        true // The system id attribute is always accessible
      case Some(x: ModelDataAttribute) =>
        val attributeName = Paths.getAttributeName(x.getAttribute)
        val metaPrimitive = metaObject.getMetaPrimitive(attributeName)
        metaPrimitive.hasMetaDataAccess(context)
      case Some(x: ModelDataAssociation) =>
        val metaAssociation = metaObject.getMetaAssociationParent(x.getAssociation)
        metaAssociation.hasMetaDataAccess(context)
      // A Property with no matching data member, or a member of another kind, raises an error
      // instead of being silently dropped.
      case _ =>
        throw noMatchingMember(exposedName, entity)
    }
  }

  /**
   * Only builds the exception; the caller throws it.
   */
  private def noMatchingMember(exposedName: String, entity: String) = {
    new DravivoRuntimeException(s"Did not find matching data member for exposed name '$exposedName' for data entity '$entity' in metadata.")
  }
}
