/*
 * Holds namespace URIs as plain string constants with no state: XML Schema and its instance
 * namespaces, WSDL, SOAP envelopes and encoding, XOP and XML MIME, data services, Atom,
 * WS-Addressing, and the reserved xml and xmlns namespaces.
 */
package com.dravivo.integration.xml

object XmlNamespaces {
  val XSD_SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema"
  val XSI_2001_SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance"
  /**
   * The 1999 draft instance namespace is a different string from the 2001 one, so the two never
   * compare equal.
   */
  val XSI_1999_SCHEMA_NAMESPACE = "http://www.w3.org/1999/XMLSchema-instance"
  val WSDL_SCHEMA_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/"
  val SOAP_SCHEMA_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/soap/"
  val HTML_SCHEMA_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/http/"
  val SOAP_ENCODING = "http://schemas.xmlsoap.org/soap/encoding/"
  /**
   * Both envelope versions are defined side by side, and the alias below picks the 1.1 one.
   */
  val SOAP_1_1_ENVELOPE_SCHEMA_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/"
  val SOAP_1_2_ENVELOPE_SCHEMA_NAMESPACE = "http://www.w3.org/2003/05/soap-envelope"
  /**
   * The envelope namespace that published services answer in: SOAP 1.1.
   */
  val SOAP_ENVELOPE_SCHEMA_NAMESPACE = SOAP_1_1_ENVELOPE_SCHEMA_NAMESPACE
  val HTTP_SCHEMA_NAMESPACE = "http://schemas.xmlsoap.org/soap/http"
  val XOP_SCHEMA_NAMESPACE = "http://www.w3.org/2004/08/xop/include"
  val XMIME_SCHEMA_NAMESPACE = "http://www.w3.org/2005/05/xmlmime"
  val DATASERVICES_NAMESPACE = "http://schemas.microsoft.com/ado/2007/08/dataservices"
  val DATASERVICES_METADATA_NAMESPACE = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata"
  val DATASERVICES_SCHEME_NAMESPACE = "http://schemas.microsoft.com/ado/2007/08/dataservices/scheme"
  val ATOM_NAMESPACE = "http://www.w3.org/2005/Atom"
  val XML_NS_URI = "http://www.w3.org/XML/1998/namespace"
  val XMLNS_ATTRIBUTE_NS_URI = "http://www.w3.org/2000/xmlns/"
  /**
   * Same string as XSI_2001_SCHEMA_NAMESPACE, so an equality test treats these two constants as
   * one namespace.
   */
  val EXTENSION_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance"
  val ADDRESSING = "http://www.w3.org/2005/08/addressing"
}
