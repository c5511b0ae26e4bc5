package com.dravivo.integration.importer.xml

import com.dravivo.integration.importer.handlers.StreamingHandler
import com.dravivo.integration.importer.{ImportParameter, LimitImportException}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.QName
import com.dravivo.integration.model.microflows.ModelContentType
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.integration.xml.XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.xml.sax.Attributes
import org.xml.sax.ext.DefaultHandler2

import java.util.Locale
import scala.collection.mutable

class XmlStreamingHandler(integration: InternalIntegration, context: IContext, logger: ILogNode, parameter: ImportParameter) extends DefaultHandler2 {
  private val EXTENSION_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance"

  private val streamingHandler = new StreamingHandler(integration, context, logger, parameter, ModelContentType.XML)
  private val pathBuilder = new XmlPathBuilder(streamingHandler.mappingCache.defaultTypesByElementPath)
  private val prefixUriMap = new mutable.HashMap[String, List[String]]
  private val nillableElements = new mutable.HashSet[Path]

  /**
   * A mapping that names an imported web service is handled as a SOAP message, so its envelope
   * parts are skipped.
   */
  private val isWSDLMapping = !parameter.mapping.getImportedWebService.isNullOrEmpty
  private val dataElementContent = new StringBuilder

  /**
   * Stays null until a prefix is mapped to the XSI namespace. A later mapping of another prefix to
   * it overwrites the value.
   */
  private var extensionTypeQAttributeName: String = _

  def getResults: List[IDravivoObject] = streamingHandler.getResults

  def finish(): Unit = streamingHandler.finish()

  override def characters(chars: Array[Char], start: Int, length: Int): Unit = {
    if (chars == null || length < 0 || start + length - 1 > chars.length) return
    // SAX may split one text node over several calls, so chunks are appended and only read at
    // endElement.
    dataElementContent.appendAll(chars, start, length)
  }

  override def startPrefixMapping(prefix: String, uri: String): Unit = {
    prefixUriMap.put(prefix, uri :: prefixUriMap.getOrElse(prefix, Nil))
    if (EXTENSION_NAMESPACE == uri)
      extensionTypeQAttributeName = prefix + ":type"
  }

  // A prefix declared on an element ends with it, and the outer declaration holds again.
  override def endPrefixMapping(prefix: String): Unit =
    prefixUriMap.get(prefix).foreach(uris => if (uris.tail.isEmpty) prefixUriMap.remove(prefix) else prefixUriMap.put(prefix, uris.tail))

  override def startElement(uri: String, localName: String, name: String, attributes: Attributes): Unit = {
    if (isServicePart(name, attributes))
      return

    // Cleared so that text before a child tag is not taken as the child's content. Because
    // endElement clears too, a parent keeps only the text after its last child.
    dataElementContent.clear()

    // Update current XML path by adding the current element
    updateXMLPath(uri, name, attributes)

    // Check if the element is nil and add it to nillableElements if so
    updateNillableElements(attributes)

    // Let the streaming handler know we have a new element
    streamingHandler.startObject(pathBuilder.toPath)

    // Tell the handler any attribute values we have
    mapAttributes(attributes)
  }

  override def endElement(uri: String, localName: String, name: String): Unit = {
    val path = pathBuilder.toPath
    // remove returns whether the path was marked nil. A nil element reports content None instead
    // of an empty string.
    val isElementNillable = nillableElements.remove(path)
    val content = if (isElementNillable) None else Option(dataElementContent.toString)
    dataElementContent.clear()
    pathBuilder.pop()

    // A true result means the import limit is reached. Throwing stops the SAX parse.
    if (streamingHandler.endObject(path, content, isElementNillable)) {
      throw new LimitImportException
    }
  }

  /**
    * Returns true if the element is a part of the SOAP envelope that should not be mapped
    *
    * @param name       the element name
    * @param attributes attributes of the element
    * @return whether it's a service part
    */
  private def isServicePart(name: String, attributes: Attributes) = {
    // Applies only at the root, and only for WSDL mappings. Matching on the lowercased suffix
    // accepts any prefix, such as "soapenv:Envelope" or "SOAP-ENV:Body". An unprefixed "Envelope"
    // does not match.
    if (isWSDLMapping && pathBuilder.toPath.isEmpty) {
      name.toLowerCase(Locale.ENGLISH) match {
        case partName: String if partName.endsWith(":envelope") =>
          true
        case partName: String if partName.endsWith(":body") =>
          true
        case partName: String if partName.endsWith(":header") =>
          // The header is still pushed as "header", so its children map under that path.
          updateXMLPath("", "header", attributes)
          updateNillableElements(attributes)
          true
        case _ =>
          false
      }
    } else {
      // How could this ever be false? Do we have to strip the Envelope before we can start handling WSDL-mapped messages?
      false
    }
  }

  private def updateXMLPath(uri: String, qualifiedName: String, attributes: Attributes): Unit = {
    // A prefixed xsi:type is resolved through the recorded prefix mappings. An undeclared prefix
    // throws and ends the import. An unprefixed type is passed on unchanged.
    pathBuilder.push(uri, QName(qualifiedName), Option(attributes.getValue(extensionTypeQAttributeName)).map(
      value => QName(value) match {
        case QName(Some(prefix), extensionType) => prefixUriMap.get(prefix).flatMap(_.headOption) match {
          case Some(namespace) => QName(Some(namespace), extensionType)
          case None => throw new DravivoRuntimeException(s"Namespace with prefix '$prefix' is not defined in element $extensionType")
        }
        case unqualifiedType => unqualifiedType
      }
    ), attributes)

    if (logger.isTraceEnabled) {
      logger.trace(s"Added to XML path: '$uri' '$qualifiedName'. Current path: '${pathBuilder.toPath.fullPath}'")
    }
  }

  private def updateNillableElements(attributes: Attributes): Unit = {
    // Only "true" counts as nil, in any case. "1" is not accepted.
    if (Option(attributes.getValue(XSI_2001_SCHEMA_NAMESPACE,
      "nil")).exists(_.equalsIgnoreCase("true"))) {
      nillableElements.add(pathBuilder.toPath)
    }
  }

  /**
   * Each attribute is pushed and popped at once as a child path, so attributes map like child
   * elements of the current one.
   */
  private def mapAttributes(attributes: Attributes): Unit = {
    for (i <- 0 until attributes.getLength) {
      // Push attribute to stack
      val attrQName = attributes.getQName(i) // Returns prefix:localName
      val attrValue = Option(attributes.getValue(i))
      updateXMLPath(attributes.getURI(i), attrQName, attributes)

      // Let the streaming handler know we have a new element
      streamingHandler.addElementValue(pathBuilder.toPath, attrValue)

      // Pop attribute from the stack
      pathBuilder.pop()
    }
  }
}
