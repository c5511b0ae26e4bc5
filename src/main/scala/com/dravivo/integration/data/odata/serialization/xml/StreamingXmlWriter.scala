package com.dravivo.integration.data.odata.serialization.xml

import java.io.ByteArrayOutputStream

import akka.NotUsed
import akka.stream.alpakka.xml._
import akka.stream.scaladsl.Flow
import akka.util.ByteString
import com.ctc.wstx.stax.WstxOutputFactory
import javax.xml.stream.XMLStreamWriter

/**
 * Writes XML parse events as UTF-8 text, a chunk per event. Characters that XML cannot hold are
 * handled by the policy: replaced (and logged at the end of the document) or failing the stream.
 */
object StreamingXmlWriter {

  def newWriter(policy: IllegalCharPolicy): Flow[ParseEvent, ByteString, NotUsed] =
    Flow[ParseEvent].statefulMapConcat { () =>
      val factory = new WstxOutputFactory()
      val handler = policy.newHandler(factory)
      val buffer = new ByteArrayOutputStream()
      val writer: XMLStreamWriter = factory.createXMLStreamWriter(buffer, "UTF-8")

      event => {
        event match {
          case StartDocument => writer.writeStartDocument("UTF-8", "1.0")
          case EndDocument =>
            writer.writeEndDocument()
            writer.flush()
            handler.foreach(_.finish())
          case StartElement(name, attributes, prefix, _, namespaces) =>
            prefix match {
              case Some(p) => writer.writeStartElement(p, name, namespaceOf(writer, p))
              case None => writer.writeStartElement(name)
            }
            namespaces.foreach {
              case Namespace(uri, Some(p)) => writer.writeNamespace(p, uri); writer.setPrefix(p, uri)
              case Namespace(uri, None) => writer.writeDefaultNamespace(uri); writer.setDefaultNamespace(uri)
            }
            attributes.foreach {
              case Attribute(n, v, Some(p), _) => writer.writeAttribute(p, namespaceOf(writer, p), n, v)
              case Attribute(n, v, None, _) => writer.writeAttribute(n, v)
            }
          case EndElement(_) => writer.writeEndElement()
          case Characters(text) => writer.writeCharacters(text)
        }
        writer.flush()
        val bytes = ByteString(buffer.toByteArray)
        buffer.reset()
        List(bytes)
      }
    }

  /** The URI bound to a prefix; xml is bound by XML itself. */
  private def namespaceOf(writer: XMLStreamWriter, prefix: String): String =
    if (prefix == "xml") javax.xml.XMLConstants.XML_NS_URI
    else Option(writer.getNamespaceContext.getNamespaceURI(prefix)).getOrElse("")
}
