/*
 * Base for responses that rewrite a stored XML document. A subclass implements write by parsing
 * the document, pruning DOM nodes with these helpers, and calling store to serialize the result.
 * The helpers throw DravivoRuntimeException on a missing tag, a non-element node or an unknown
 * resource key. As a result, any mismatch between the stored document and the service model aborts
 * the response.
 */
package com.dravivo.integration.rest.odata.representation

import java.io.Writer

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.{ModelDataEntity, ModelPublishedRestResource}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.TransformerFactory
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.{Document, Element, Node, NodeList}

abstract class MetaRepresentation(integration: InternalIntegration, context: IContext, writer: Writer) {

  def write(): Unit

  /**
   * Uses a default transformer with no output properties set, which copies the DOM to the writer
   * unchanged.
   */
  protected def store(doc: Document): Unit = {
    val transformerFactory = TransformerFactory.newInstance
    val transformer = transformerFactory.newTransformer
    val result = new StreamResult(writer)
    val source = new DOMSource(doc)
    transformer.transform(source, result)
  }

  /**
   * getElementsByTagName searches all descendants, not just direct children, so this returns the
   * first matching element in document order at any depth.
   */
  protected def getFirstChildElement(element: Element, tagName: String): Element = {
    val childNodes = element.getElementsByTagName(tagName)
    if (childNodes.getLength == 0) {
      throw new DravivoRuntimeException(s"Element $element does not contain a child element with tag '$tagName'.")
    }

    toElement(element.getElementsByTagName(tagName).item(0))
  }

  /**
   * The attribute must be present; getNamedItem yields null otherwise, and reading its text
   * content then fails.
   */
  protected def getAttributeContent(node: Node, attributeName: String): String = {
    val attributes = node.getAttributes
    val nameAttribute = attributes.getNamedItem(attributeName)
    nameAttribute.getTextContent
  }

  protected def getDataEntity(key: String, resources: Map[String, ModelPublishedRestResource]): ModelDataEntity = resources.get(key) match {
    case None =>
      throw new DravivoRuntimeException(s"Resource for '$key' is not available.")
    case Some(r) =>
      r.dataEntity
  }

  protected def toElement(node: Node): Element = node match {
    case e: Element =>
      e
    case _ =>
      throw new DravivoRuntimeException(s"Metadata node '$node' is not valid.")
  }

  /**
   * All nodes are mapped to their resources and checked before any removal happens, so an unknown
   * key throws while the document is still intact. Collecting first also avoids index shifts in
   * the live NodeList. Nodes whose entity lacks metadata access are then removed from the parent,
   * which must be their direct parent.
   */
  protected def filterEntities(parent: Node, nodeList: NodeList, attributeName: String, resources: Map[String, ModelPublishedRestResource]) {
    val entityTypes = for (i <- 0 until nodeList.getLength) yield nodeList.item(i)
    val removeEntityTypes = entityTypes flatMap { entityTypeNode =>
      val exposedName = getAttributeContent(entityTypeNode, attributeName)
      val dataEntity = getDataEntity(exposedName, resources)
      val entityName = dataEntity.entity
      val entity = integration.core.getMetaObject(entityName)
      if (!entity.hasMetaDataAccess(context)) {
        Some(entityTypeNode)
      } else {
        None
      }
    }

    removeEntityTypes.foreach(parent.removeChild)
  }

}
