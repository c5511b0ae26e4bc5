/*
 * Namespace URIs for XML Schema, Schema instance, WSDL 1.1 bindings and the SOAP 1.1 envelope,
 * shared by the builders and handlers as constants.
 */
package com.dravivo;

/**
 * Commonly used xml namespaces
 */
public class XmlNamespaces
{
	public static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";
	public static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSI_1999_NAMESPACE = "http://www.w3.org/1999/XMLSchema-instance";
	public static final String WSDL_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/";
	public static final String WSDL_SOAP_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/soap/";
	public static final String WSDL_HTTP_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/http/";
	public static final String SOAP_ENVELOPE_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String SOAP_HTTP_NAMESPACE = "http://schemas.xmlsoap.org/soap/http";
}
