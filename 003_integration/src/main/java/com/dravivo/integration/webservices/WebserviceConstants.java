/*
 * Holds shared constants: qualified names for XML Schema and XML Schema-instance, the Basic
 * authorization prefix, two media types, and the HTTP header names used for content length,
 * disposition, host, SOAP action and authorization.
 */
package com.dravivo.integration.webservices;

import javax.xml.namespace.QName;

public final class WebserviceConstants {
   public static final QName xmlSchema = new QName("xsd", "http://www.w3.org/2001/XMLSchema");
   public static final QName xmlSchemaInstance = new QName("xsi", "http://www.w3.org/2001/XMLSchema-instance");
   public static final String BASIC_HTTP_AUTHORIZATION_PREFIX = "Basic ";
   public static final String MEDIA_TYPE_TEXT_XML = "text/xml";
   public static final String APPLICATION_OCTET_STREAM_TYPE = "application/octet-stream";
   public static final String CONTENT_LENGTH_HEADER = "Content-Length";
   public static final String CONTENT_DISPOSITION_HEADER = "Content-Disposition";
   public static final String HEADER_HOST = "Host";
   public static final String HEADER_SOAP_ACTION = "SOAPAction";
   public static final String HEADER_AUTHORIZATION = "Authorization";
}
