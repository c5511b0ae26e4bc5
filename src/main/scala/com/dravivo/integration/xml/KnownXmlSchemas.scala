/*
 * Lists the bundled XSDs for the SOAP 1.1 and 1.2 envelopes and the xml namespace. Each entry
 * pairs a URI string and a namespace constant with content that fromResource reads from the named
 * classpath resource.
 */
package com.dravivo.integration.xml

import com.dravivo.integration.util.ResourceUtil._

object KnownXmlSchemas {
  val schemas: Vector[XmlSchema] = Vector(
    XmlSchema(
      Some("http://schemas.xmlsoap.org/soap/envelope/"),
      Some(XmlNamespaces.SOAP_1_1_ENVELOPE_SCHEMA_NAMESPACE),
      fromResource("/soap-envelope-1.1.xsd")
    ),
    XmlSchema(
      Some("http://www.w3.org/2003/05/soap-envelope"),
      Some(XmlNamespaces.SOAP_1_2_ENVELOPE_SCHEMA_NAMESPACE),
      fromResource("/soap-envelope-1.2.xsd")
    ),
    XmlSchema(
      Some("http://www.w3.org/2001/xml.xsd"),
      Some(XmlNamespaces.XML_NS_URI),
      fromResource("/xml.xsd")
    )
  )
}
