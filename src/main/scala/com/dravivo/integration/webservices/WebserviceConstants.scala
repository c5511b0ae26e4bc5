/*
 * Collects qualified XML names, HTTP header names and media types shared by the web service code.
 */
package com.dravivo.integration.webservices

import javax.xml.namespace.QName

import com.dravivo.integration.xml.XmlNamespaces

object WebserviceConstants {
  val xmlSchema = new QName("xsd", XmlNamespaces.XSD_SCHEMA_NAMESPACE)
  val xmlSchemaInstance = new QName("xsi", XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE)
  /**
   * Equal to Addressing.action below; both use the QName form taking namespace, local part and
   * prefix.
   */
  val xmlAddressingAction = new QName(XmlNamespaces.ADDRESSING, "Action", "wsa")
  /**
   * Goes before the encoded credentials in an Authorization header value; the trailing space
   * separates them.
   */
  val BASIC_HTTP_AUTHORIZATION_PREFIX = "Basic "
  val HEADER_HOST = "Host"
  val HEADER_SOAP_ACTION = "SOAPAction"
  val HEADER_AUTHORIZATION = "Authorization"

  /**
   * The WS-Addressing header blocks, all under the "wsa" prefix.
   */
  object Addressing {
    val namespace: String = XmlNamespaces.ADDRESSING
    val prefix: String = "wsa"
    val messageID = new QName(namespace, "MessageID", prefix)
    val to = new QName(namespace, "To", prefix)
    val action = new QName(namespace, "Action", prefix)
    val replyTo = new QName(namespace, "ReplyTo", prefix)
    val replyToAddress = new QName(namespace, "Address", prefix)
  }
  val MEDIA_TYPE_TEXT_HTML = "text/html"
  val MEDIA_TYPE_TEXT_XML = "text/xml"
}
