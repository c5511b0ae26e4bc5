/*
 * Namespace URI constants for XML Schema, SOAP 1.1 envelopes and WSDL 1.1 bindings, used by the
 * SOAP fault writer and the schema validator.
 */
package com.dravivo;

public class XmlNamespaces {

	public static final String	xsdNamespace			= "http://www.w3.org/2001/XMLSchema";
	public static final String	xsiNamespace			= "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * The 1999 draft namespace for schema instances, distinct from xsiNamespace, which is the 2001
	 * one.
	 */
	public static final String	xsi1999Namespace		= "http://www.w3.org/1999/XMLSchema-instance";
	public static final String	wsdlNamespace			= "http://schemas.xmlsoap.org/wsdl/";
	public static final String	wsdlSoapNamespace		= "http://schemas.xmlsoap.org/wsdl/soap/";
	public static final String	wsdlHttpNamespace		= "http://schemas.xmlsoap.org/wsdl/http/";
	public static final String	soapEnvelopeNamespace	= "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String	soapHttpNamespace		= "http://schemas.xmlsoap.org/soap/http";

}
