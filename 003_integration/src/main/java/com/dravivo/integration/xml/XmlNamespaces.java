/*
 * Namespace URI constants for XML Schema, the 2001 and 1999 schema-instance versions, WSDL with
 * its SOAP and HTTP bindings, the SOAP envelope and SOAP over HTTP. HTML_SCHEMA_NAMESPACE holds
 * the WSDL HTTP binding URI.
 */
package com.dravivo.integration.xml;

public class XmlNamespaces
{

	//XML related
	public static final String XSD_SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema";
	public static final String XSI_2001_SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSI_1999_SCHEMA_NAMESPACE = "http://www.w3.org/1999/XMLSchema-instance";

	//WSDL related
	public static final String WSDL_SCHEMA_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/";
	public static final String SOAP_SCHEMA_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/soap/";
	public static final String HTML_SCHEMA_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/http/";

	//SOAP related
	public static final String SOAP_ENVELOPE_SCHEMA_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

	//HTTP 
	public static final String HTTP_SCHEMA_NAMESPACE = "http://schemas.xmlsoap.org/soap/http";
}
