/*
 * Trims a published OData service's metadata XML to what the current context may access, then
 * writes it to the writer. write parses the metadata and drops inaccessible EntityType elements.
 * It then strips inaccessible Property children from the types left, drops inaccessible EntitySet
 * elements, and serialises through store. Each Name attribute is looked up in the path-keyed
 * resources map to find the entity to check.
 */
package com.dravivo.integration.rest.odata

import java.io.{ByteArrayInputStream, Writer}
import java.nio.charset.StandardCharsets

import com.dravivo.integration.internal.InternalIntegration

import com.dravivo.integration.model.integration.{ModelPublishedOdataService, ModelPublishedRestResource}
import com.dravivo.integration.rest.RestUtil
import com.dravivo.systemwideinterfaces.core.IContext
import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl
import org.w3c.dom.{Node, NodeList}

class MetadataRepresentation(integration: InternalIntegration, context: IContext, writer: Writer,
                             service: ModelPublishedOdataService) extends MetaRepresentation(integration, context, writer, service) {

  override def write: Unit = {
    // Keys are resource paths; the Name attribute of every entity type and entity set must match
    // one, or getEntityName throws.
    val resources = RestUtil.getRestResourcesByPath(service)
    val metadata = service.getODataMetadata
    val dbf = new DocumentBuilderFactoryImpl()
    // Do not resolve external entities or DTDs while parsing the metadata
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false)
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    val db = dbf.newDocumentBuilder
    val doc = db.parse(new ByteArrayInputStream(metadata.getBytes(StandardCharsets.UTF_8.toString)))

    val edmx = doc.getDocumentElement
    val dataservices = getFirstChildElement(edmx, "edmx:DataServices")
    val schema = getFirstChildElement(dataservices, "Schema")
    // getElementsByTagName yields a live list, so after filterEntities removes nodes the loop
    // below sees only the entity types that were kept.
    val entityTypeNodes = schema.getElementsByTagName("EntityType")
    filterEntities(schema, entityTypeNodes, "Name", resources)

    for (i <- 0 until entityTypeNodes.getLength) {
      val entityTypeNode = entityTypeNodes.item(i)
      val entityType = toElement(entityTypeNode)
      val propertyNodes = entityType.getElementsByTagName("Property")
      val attributeContent = getAttributeContent(entityType, "Name")
      // The type's Name is used as a resource path to find the entity whose attributes are
      // checked.
      val entityName = getEntityName(attributeContent, resources)
      filterMembers(entityType, propertyNodes, entityName, resources)
    }

    val entityContainer = getFirstChildElement(schema, "EntityContainer")
    val entitySets = entityContainer.getElementsByTagName("EntitySet")
    filterEntities(entityContainer, entitySets, "Name", resources)

    store(doc)
  }

  private def filterMembers(parent: Node,
                            nodeList: NodeList,
                            entityName: String,
                            resources: Map[String, ModelPublishedRestResource]): Unit = {
    // Nodes are collected first and removed afterwards, because removing while indexing the live
    // list would shift the remaining items; null marks a property to keep.
    val removeProperties = (0 until nodeList.getLength).map((i: Int) => {
      val propertyNode: Node = nodeList.item(i)
      val attributeName = getAttributeContent(propertyNode, "Name")
      val entity = integration.core.getMetaObject(entityName)

      val metaPrimitive = entity.getMetaPrimitive(attributeName)
      // A name that is not a primitive attribute is tried as an association; a name matching
      // neither is kept.
      if (metaPrimitive == null) {
        val moduleName = entity.getModuleName
        // Associations are found by qualified name, so property Customer of an entity in module
        // Sales is looked up as Sales.Customer.
        val metaAssociation = entity.getMetaAssociationParent(moduleName + "." + attributeName)
        if (metaAssociation == null) {
          null
        } else if (metaAssociation.hasMetaDataAccess(context)) {
          null
        } else {
          propertyNode
        }
      } else {
        if (metaPrimitive.hasMetaDataAccess(context)) {
          null
        } else {
          propertyNode
        }
      }
    })
    removeProperties.foreach(r => {
      if (r != null) {
        parent.removeChild(r)
      }
    })
  }

}
