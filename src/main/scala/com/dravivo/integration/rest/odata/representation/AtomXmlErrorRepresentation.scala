/*
 * Writes an OData error document in the data-services metadata namespace. It has an error root
 * holding a code element with the numeric status as text and a message element tagged xml:lang
 * en-US. Serialization failures are logged rather than rethrown, and the stream wrapper is closed
 * in every case.
 */
package com.dravivo.integration.rest.odata.representation

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.xml.{XMLStreamWriterWrapper, XmlNamespaces}
import com.dravivo.logging.ILogNode

import java.io.Writer
import java.nio.charset.StandardCharsets

class AtomXmlErrorRepresentation(integration: InternalIntegration, logger: ILogNode) {

  def generateErrorRepresentation(httpStatusCode: Int, message: String, writer: Writer) {
    val xmlGenerator = new XMLStreamWriterWrapper(logger, "", writer)

    try {
      xmlGenerator
        .writeStartDocument(StandardCharsets.UTF_8.toString, "1.0")
        .setDefaultNamespace(XmlNamespaces.DATASERVICES_METADATA_NAMESPACE)
        .writeStartElement("error")
        .writeNamespace("", XmlNamespaces.DATASERVICES_METADATA_NAMESPACE)
        .writeStartElement("code")
        .writeCharacters(httpStatusCode.toString)
        .writeEndElement
        .writeStartElement("message")
        .writeAttribute("xml:lang", "en-US")
        .writeCharacters(message)
        .writeEndElement
        .writeEndDocument

      // Pushes the buffered error document to the underlying output before the wrapper is closed
      // in finally.
      writer.flush()
    } catch {
      // This is swallowed so a caller already handling a failure, such as AtomXmlRepresentation's
      // catch block, does not receive a second exception.
      case ex: Exception =>
        logger.error("Exception occurred while serializing OData exception.", ex)
    } finally {
      xmlGenerator.close()
    }
  }

}
