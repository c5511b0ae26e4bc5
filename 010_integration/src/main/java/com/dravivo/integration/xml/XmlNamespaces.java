/*
 * Holds namespace URIs as shared string constants: XML Schema, schema instance, WSDL with its SOAP
 * and HTTP bindings, the SOAP envelope, XOP, XML MIME, OData data services and Atom. XML builders
 * and readers can then refer to each URI by one name.
 */
package com.dravivo.integration.xml;

public class XmlNamespaces {
	public static final String XSD_SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema";
	public static final String XSI_2001_SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * The 1999 and 2001 schema-instance URIs are kept as separate constants, and the fault writer
	 * in this program declares its xsi prefix with the 2001 one.
	 */
	public static final String XSI_1999_SCHEMA_NAMESPACE = "http://www.w3.org/1999/XMLSchema-instance";
	public static final String WSDL_SCHEMA_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/";
	public static final String SOAP_SCHEMA_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/soap/";
	public static final String HTML_SCHEMA_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/http/";
	public static final String SOAP_ENVELOPE_SCHEMA_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String HTTP_SCHEMA_NAMESPACE = "http://schemas.xmlsoap.org/soap/http";
	public static final String XOP_SCHEMA_NAMESPACE = "http://www.w3.org/2004/08/xop/include";
	public static final String XMIME_SCHEMA_NAMESPACE = "http://www.w3.org/2005/05/xmlmime";
	public static final String DATASERVICES_NAMESPACE = "http://schemas.microsoft.com/ado/2007/08/dataservices";
	public static final String DATASERVICES_METADATA_NAMESPACE = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
	public static final String ATOM_NAMESPACE = "http://www.w3.org/2005/Atom";
}
