/*
 * Shared helpers for OData metadata writers. Subclasses implement write and navigate the parsed
 * DOM with getFirstChildElement, toElement and getAttributeContent. They prune nodes with
 * filterEntities and serialise the document to the constructor's writer with store. Access checks
 * use the context given at construction, and entity names come from the path-keyed resources map
 * through getEntityName.
 */
package com.dravivo.integration.rest.odata

import java.io.Writer

import com.dravivo.integration.internal.InternalIntegration

import com.dravivo.integration.model.integration.{ModelPublishedOdataService, ModelPublishedRestResource}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.{Document, Element, Node, NodeList}

abstract class MetaRepresentation(integration: InternalIntegration, context: IContext, writer: Writer,
                                  service: ModelPublishedOdataService) {

  def write: Unit

  /**
   * A transformer created with no stylesheet performs an identity transform, copying the DOM
   * unchanged to the writer.
   */
  protected def store(doc: Document): Unit = {
    val transformerFactory = TransformerFactory.newInstance
    val transformer = transformerFactory.newTransformer
    val result = new StreamResult(writer)
    val source = new DOMSource(doc)
    transformer.transform(source, result)
  }

  /**
   * getElementsByTagName searches all descendants, so this returns the first match in document
   * order, not only a direct child; no match throws.
   */
  protected def getFirstChildElement(element: Element, tagName: String): Element = {
    val childNodes = element.getElementsByTagName(tagName)
    if (childNodes.getLength == 0) {
      throw new DravivoRuntimeException(s"Element $element does not contain a child element with tag $tagName")
    }
    toElement(element.getElementsByTagName(tagName).item(0))
  }

  /**
   * An absent attribute makes getNamedItem return null, so the call below fails with a
   * NullPointerException.
   */
  protected def getAttributeContent(node: Node, attributeName: String): String = {
    val attributes = node.getAttributes
    val nameAttribute = attributes.getNamedItem(attributeName)
    nameAttribute.getTextContent
  }

  protected def getEntityName(path: String, resources: Map[String, ModelPublishedRestResource]): String = {
    // A path missing from the map raises a DravivoRuntimeException rather than yielding a default.
    val resource = resources.get(path).getOrElse(throw new DravivoRuntimeException(s"Resource for $path is not available"))
    resource.getEntity
  }

  protected def toElement(node: Node): Element = node match {
    case e: Element => e
    case _ => throw new DravivoRuntimeException(s"Metadata node $node is not valid")
  }

  protected def filterEntities(parent: Node,
                               nodeList: NodeList,
                               attributeName: String,
                               resources: Map[String, ModelPublishedRestResource]): Unit = {
    // Collects the nodes first and removes them afterwards, as the list may be live and would
    // shift under removal; null marks an entity that stays.
    val removeEntityTypes = (0 until nodeList.getLength).map((i: Int) => {
      val entityTypeNode: Node = nodeList.item(i)
      val attributeContent = getAttributeContent(entityTypeNode, attributeName)
      val entityName = getEntityName(attributeContent, resources)

      val entity = integration.core.getMetaObject(entityName)
      if (!entity.hasMetaDataAccess(context)) {
        entityTypeNode
      } else {
        null
      }
    })
    removeEntityTypes.foreach(r => {
      if (r != null) {
        parent.removeChild(r)
      }
    })
  }
}
