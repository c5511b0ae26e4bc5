/*
 * Validates an XML message string against a caller-supplied XSD combined with the SOAP envelope
 * schema, by parsing it with a namespace-aware DOM builder that carries that schema. Problems are
 * reported to a WebserviceProviderErrorHandler, which is checked once parsing ends; if it holds an
 * exception, a WebserviceException with the client fault code is thrown.
 */
package com.dravivo.integration.webservices.publish.handling

import java.io.StringReader

import com.dravivo.integration.WebserviceException
import com.dravivo.integration.xml.XmlNamespaces._
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.Source
import javax.xml.transform.stream.StreamSource
import javax.xml.validation.SchemaFactory
import org.xml.sax.InputSource

object XmlValidator {

  def validateAgainstSchema(xmlParam: String, xsd: String): Unit = {
    // Loading different .xsd's and combining them
    val schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)

    // The caller's XSD is read from the string, while the envelope schema's name is passed as a
    // StreamSource system ID and resolved as a URI.
    val xsdSources: Array[Source] =
      Array(
        new StreamSource(new StringReader(xsd)),
        new StreamSource(SOAP_ENVELOPE_SCHEMA_NAMESPACE)
      )
    val schema = schemaFactory.newSchema(xsdSources)
    val dbFactory = DocumentBuilderFactory.newInstance()
    // This only turns off DTD validation; schema validation comes from setSchema below.
    dbFactory.setValidating(false)
    dbFactory.setNamespaceAware(true)
    // Reject DTDs so incoming messages cannot pull in external entities
    dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    dbFactory.setSchema(schema)
    val builder = dbFactory.newDocumentBuilder()
    val errorHandler = new WebserviceProviderErrorHandler
    builder.setErrorHandler(errorHandler)
    // The parsed document is discarded, since only the validation outcome matters.
    builder.parse(new InputSource(new StringReader(xmlParam)))
    val exception = errorHandler.getException
    if (exception != null) {
      throw new WebserviceException(WebserviceException.clientFaultCode, exception.getMessage, exception)
    }
  }
}
