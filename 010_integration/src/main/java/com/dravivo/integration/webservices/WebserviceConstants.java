/*
 * Shared constants for web service calls: the XML Schema and XML Schema instance qualified names,
 * the Basic authorization prefix, media type strings and HTTP header names.
 */
package com.dravivo.integration.webservices;

import javax.xml.namespace.QName;

public final class WebserviceConstants {

	public static final QName xmlSchema = new QName("xsd", "http://www.w3.org/2001/XMLSchema");																
	public static final QName xmlSchemaInstance = new QName("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	
	/**
	 * Prefix of an Authorization header value; the encoded credentials follow the trailing space.
	 */
	public static final String BASIC_HTTP_AUTHORIZATION_PREFIX = "Basic ";
	
	public static final String MEDIA_TYPE_TEXT_XML = "text/xml";
	public static final String MEDIA_TYPE_TEXT_PLAIN = "text/plain";
	public static final String APPLICATION_OCTET_STREAM_TYPE = "application/octet-stream";
	
	public static final String CONTENT_LENGTH_HEADER = "Content-Length";
	public static final String CONTENT_DISPOSITION_HEADER = "Content-Disposition";
	public static final String HEADER_HOST = "Host";
    public static final String HEADER_SOAP_ACTION = "SOAPAction";
    public static final String HEADER_AUTHORIZATION = "Authorization";
}
