/*
 * Writes the HTML documentation pages for published web services: the page shell, a list of
 * services with their schema links and operations, and per-operation pages with sample SOAP
 * messages. A caller writes writeHeader first, then the content methods, then writeFooter, because
 * the header opens the html and body elements and the footer closes them. The sample request and
 * response are built as XML in memory with XmlBuilder and then HTML-escaped, so they show as text
 * inside a pre block. Example values come from the microflow's declared types; list results and
 * reference-set associations are each shown with three entries.
 */
package com.dravivo.integration.webservices.publish.documentation;

import com.google.common.collect.Lists;
import com.dravivo.core.component.ICore;
import com.dravivo.core.util.DataType;
import com.dravivo.integration.model.integration.ModelDataAssociation;
import com.dravivo.integration.model.integration.ModelDataAttribute;
import com.dravivo.integration.model.integration.ModelDataMember;
import com.dravivo.integration.model.integration.ModelHeaderAuthentication;
import com.dravivo.integration.model.integration.ModelPublishedOperation;
import com.dravivo.integration.model.integration.ModelPublishedParameter;
import com.dravivo.integration.model.integration.ModelVersionedService;
import com.dravivo.integration.xml.XmlBuilder;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.util.paths.Paths;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PublicHTMLDocumentationBuilder {

	/**
	 * Supplies microflow signatures, data types and association metadata for the sample messages.
	 */
	private final ICore core;
	
	public PublicHTMLDocumentationBuilder( ICore core ) {
		this.core = core;
	}
	
	public void writeHeader(Writer writer, String title ) throws IOException {
		writer.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"");
		writer.write("\"http://www.w3.org/TR/html4/loose.dtd\">");
		writer.write("<html>");
		writer.write("<head>");
		writer.write("<title>" + title + "</title>");
		writer.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">");
		writer.write("<style type=\"text/css\">");
		writer.write("body{font-family: verdana;}");
		writer.write("h1{font-size: 120%;color: #D7690A;}");
		writer.write("h2{font-size: 100%;margin-top: 2%;color: #108BCE;}");
		writer.write("h3{font-size: 90%;margin-top: 2%;color: #00008B;}");
		writer.write("h4{font-size: 80%;margin-top: 1%;color: #444444;}");
		writer.write("p{font-size: 80%;}");
		writer.write("div{font-size: 80%;}");
		writer.write("ul{margin-bottom: 1%;}");
		writer.write("li{font-size: 80%;font-style: italic;}");
		writer.write("pre{margin:0 0 0 1em;background-color: #e0e0e0; padding: 5px; font-family: Courier New; font-size: small; margin-top: -5px; border: 1px #f0f0e0 solid;}");
		writer.write("</style>");
		writer.write("</head>");
		writer.write("<body>");
		// The title goes both into the browser title and into the page's top heading.
		writer.write("<h1>" + title + "</h1>");
	}
	
	public void writeMetaInfo( Writer writer, String info ) throws IOException {
		writer.write("<p>");
		writer.write(info);
		writer.write("</p>");
	}
	
	public void writeService( Writer writer, String serviceHandlerURL, String name, Map<Integer, ModelVersionedService> versions ) throws IOException {
		writer.write("<h2>" + name + "</h2>");

		// versions are listed in reverse order
		for( Map.Entry<Integer, ModelVersionedService> version : Lists.reverse( Lists.newArrayList( versions.entrySet() ) ) ){
			// The link is built from the service name alone, so every version entry shows the same
			// WSDL and XSD links; only the operation list is read from each version.
			final String fullURL = new StringBuilder( serviceHandlerURL ).append( name ).toString();
			writer.write("<p>The WSDL schema is located at <a href=\"" + fullURL + "?wsdl\">" + fullURL + "?wsdl</a></p>");
			writer.write("<p>The XSD schema definition is located at <a href=\"" + fullURL + "?xsd\">" + fullURL + "?xsd</a></p>");
			writer.write("<h4>Available operations</h4>");
			for( ModelPublishedOperation operation : version.getValue().getOperations() ){
				// Each operation links to its documentation page, for example handler URL plus
				// "Orders" plus "/GetOrder".
				final String operationURL = new StringBuilder( fullURL ).append( "/" ).append( operation.getName() ).toString();
				writer.write("<div><a href=\"" + operationURL + "\">" + operation.getName() + "</a></div>");
			}
		}
	}
	
	public void writeFooter( Writer writer ) throws IOException {
		writer.write("</body>");
		writer.write("</html>");
	}

	public void writeOperationMetaInfo( Writer writer, String operationName, String operationDocumentation ) throws IOException {
		writer.write("<h2>Operation: " + operationName + "</h2>");
		writer.write("<p>");
		writer.write("<h3>Description</h3>");
		writer.write("<p>");
		// Only an exactly empty description gets the placeholder text; whitespace-only text is
		// written as given.
		if(!"".equals(operationDocumentation))
			writer.write(operationDocumentation);
		else
			writer.write("Not specified in the model");
		writer.write("</p>");
		writer.write("</p>");
	}
	
	public void writeSoapStart( Writer writer ) throws IOException {
		writer.write("<p>");
		writer.write("<h3>SOAP</h3>");
		writer.write("<p>The following is a sample SOAP request and response. The example values shown need to be replaced with actual values.</p>");
	}
	
	public void writeSoapRequest( Writer writer, ModelPublishedOperation operation, String namespace ) throws IOException {
		writer.write("<p><i>Example SOAP request:</i></p>");
		writer.write("<pre>");
		// Fixed example credentials are passed in; they appear only when the service uses username
		// and password header authentication.
		String xml = buildSoapRequestXML(operation, namespace, "exampleUser", "examplePassword");
		writer.write(xml);
		writer.write("</pre>");
	}
	
	private String buildSoapRequestXML(ModelPublishedOperation operation, String namespace, String userName, String password ) {
		StringBuilder stringBuilder = new StringBuilder();
		XmlBuilder documentBuilder = new XmlBuilder(stringBuilder, XmlBuilder.DocumentType.XML, true, core);
		documentBuilder.header("soap", "Envelope")
		.addNamespace("xsd", "http://www.w3.org/2001/XMLSchema")
		.addNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/")
		.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance")
		.addNamespace("tns", namespace)
		.closeHeader();

		// A SOAP Header with an authentication block is emitted only for USERNAMEPASSWORD; for
		// other settings the envelope goes straight to the Body.
		if( operation.getPublishedService().getHeaderAuthentication() == ModelHeaderAuthentication.USERNAMEPASSWORD ) {
			documentBuilder.open("soap", "Header").open("tns:authentication")
				.open("username").writeText(userName).close()
				.open("password").writeText(password).close()
				.close().close();
		}

		documentBuilder.open("soap", "Body").open("tns", operation.getName());
		buildSoapRequestInputParameters( documentBuilder, operation );
		// Closes the operation element, then Body, then Envelope, in the reverse of the order they
		// were opened.
		documentBuilder.close().close().close();
		
		// Escaped so the markup renders as visible text inside the pre block.
		return encodeHTML(stringBuilder.toString());
	}
	
	/**
	 * Each input parameter of the operation's microflow becomes one element named by its published
	 * parameter, filled with object members, three list entries or a primitive example value.
	 */
	private void buildSoapRequestInputParameters( XmlBuilder documentBuilder, ModelPublishedOperation operation ) {
		final String microflowName = operation.getMicroflow();
		Map<String, IDataType> inputParameters = core.getInputParameters(microflowName);
		for( Map.Entry<String, IDataType> entry : inputParameters.entrySet() ){
			final String parameterName = entry.getKey();
			final IDataType parameterType = entry.getValue();
			// Add parameter->parameterType to the xml document
			final ModelPublishedParameter publishedParameter = (ModelPublishedParameter) operation.getParametersByMicroflowName().get(microflowName + "." + parameterName); 
			documentBuilder.open(publishedParameter.getElementName());
			if( parameterType.isList() ) {
				// Generate three entries for list types
				documentBuilder.open(publishedParameter.getObjectElementName());
				buildDataMembers(documentBuilder, parameterType, publishedParameter.getMembers());
				documentBuilder.close();
				documentBuilder.open(publishedParameter.getObjectElementName());
				buildDataMembers(documentBuilder, parameterType, publishedParameter.getMembers());
				documentBuilder.close();
				documentBuilder.open(publishedParameter.getObjectElementName());
				buildDataMembers(documentBuilder, parameterType, publishedParameter.getMembers());
				documentBuilder.close();
			} else {
				if( parameterType.isDravivoObject() ) {
					// A single object parameter gets its members written directly inside the
					// parameter element, with no extra object element.
					buildDataMembers(documentBuilder, parameterType, publishedParameter.getMembers());
				} else {
					// A primitive parameter holds only the example text for its type.
					documentBuilder.writeText(getPrimitiveExampleValue(parameterType));
				}
			}
			// Closes the parameter element opened above for whichever branch ran.
			documentBuilder.close();
		}
	}
	
	public void writeSoapResponse( Writer writer, ModelPublishedOperation operation, String namespace ) throws IOException {
		writer.write("<p><i>Example SOAP response:</i></p>");
		writer.write("<pre>");
		writer.write(buildSoapResponseXML(operation, namespace));
		writer.write("</pre>");
	}
	
	private String buildSoapResponseXML(ModelPublishedOperation operation, String namespace ) {
		StringBuilder stringBuilder = new StringBuilder();
		XmlBuilder documentBuilder = new XmlBuilder(stringBuilder, XmlBuilder.DocumentType.XML, true, core);
		// Unlike the request, the response has no SOAP Header and opens the envelope with a plain
		// prefixed element name.
		documentBuilder.open("soap:Envelope")
			.addNamespace("xsd", "http://www.w3.org/2001/XMLSchema")
			.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance")
			.addNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/")
			.addNamespace("tns", namespace);
		
		documentBuilder.open("soap:Body");
		// The response element is the operation name plus "Response", for example "GetOrder" gives
		// "GetOrderResponse".
		documentBuilder.open("tns:" + operation.getName() + "Response");
		buildSoapReponseReturnValue(documentBuilder, operation);
		documentBuilder.close();
		documentBuilder.close();
		// Closes the response element, Body and Envelope in that order.
		documentBuilder.close();
		
		return encodeHTML(stringBuilder.toString());
	}
	
	private void buildSoapReponseReturnValue( XmlBuilder documentBuilder, ModelPublishedOperation operation ) {
		final IDataType returnType = core.getReturnType(operation.getMicroflow());
		// An operation whose microflow returns nothing gets an empty response element.
		if( returnType.getType() == IDataType.DataTypeEnum.Nothing ) {
			return;
		} else if( returnType.isList() ) {
			// Output three example objects when the return type is a list
			documentBuilder.open(operation.getReturnElementName());
			buildDataMembers(documentBuilder, returnType, operation.getReturnMembers());
			documentBuilder.close();
			documentBuilder.open(operation.getReturnElementName());
			buildDataMembers(documentBuilder, returnType, operation.getReturnMembers());
			documentBuilder.close();
			documentBuilder.open(operation.getReturnElementName());
			buildDataMembers(documentBuilder, returnType, operation.getReturnMembers());
			documentBuilder.close();
		} else {
			// A single return value sits in one return element, holding either object members or
			// the primitive example text.
			documentBuilder.open(operation.getReturnElementName());
			if( returnType.isDravivoObject() ) {
				buildDataMembers(documentBuilder, returnType, operation.getReturnMembers());
			} else {
				documentBuilder.writeText(getPrimitiveExampleValue(returnType));
			}
			documentBuilder.close();
		}
	}
	
	/**
	 * Writes one element per data member and recurses through buildDataAssociation for
	 * associations, so the depth of the sample follows the nesting of the published member tree.
	 */
	private void buildDataMembers( XmlBuilder documentBuilder, IDataType parent, List<ModelDataMember> dataMembers ) {
		for( ModelDataMember dataMember : dataMembers ) {
			documentBuilder.open(dataMember.getElementName());
			if( dataMember instanceof ModelDataAttribute ) {
				final ModelDataAttribute dataAttribute = (ModelDataAttribute) dataMember;
				// An attribute's type is read from the parent object's attribute when the parent
				// is an object; otherwise the parent type itself is used for the example.
				IDataType dataType = null;
				if( parent.isDravivoObject() ) {
					// Only the attribute name is taken from the attribute's path to look up its
					// type on the parent's object type.
					final String attributeName = Paths.getAttributeName(dataAttribute.getAttribute());
					dataType = core.createDataType(parent.getObjectType(), attributeName);
				} else {
					dataType = parent;
				}
				documentBuilder.writeText(getPrimitiveExampleValue(dataType));
			} else if( dataMember instanceof ModelDataAssociation ) {
				final ModelDataAssociation dataAssociation = (ModelDataAssociation) dataMember;
				// The association's metadata decides how many entries to show: three for a
				// reference set and one otherwise.
				final IMetaAssociation association = core.getMetaAssociation(dataAssociation.getAssociation());
				if( association.getType() == IMetaAssociation.AssociationType.REFERENCESET ) {
					// Generate three entries for reference set associations
					buildDataAssociation(documentBuilder, parent, dataAssociation, association);
					buildDataAssociation(documentBuilder, parent, dataAssociation, association);
					buildDataAssociation(documentBuilder, parent, dataAssociation, association);
				} else {
					buildDataAssociation(documentBuilder, parent, dataAssociation, association);
				}
			}
			documentBuilder.close();
		}
	}
	
	/**
	 * Writes one associated object element and fills it with the association's child members,
	 * typed as the object at the other end of the association.
	 */
	private void buildDataAssociation( XmlBuilder documentBuilder, IDataType parent, ModelDataAssociation dataAssociation, IMetaAssociation association ) {
		documentBuilder.open(dataAssociation.getObjectElementName());
		IDataType dataType = null;
		// If the parent object is the association's parent or a subclass of it, the other end is
		// the child; otherwise the parent end is used, which covers traversal in either direction.
		if( core.isSubClassOf(association.getParent(), core.getMetaObject(parent.getObjectType())) ) {
			dataType = core.createDataType(association.getChild().getName());
		} else {
			dataType = core.createDataType(association.getParent().getName());
		}
		buildDataMembers(documentBuilder, dataType, dataAssociation.getChildMembers());
		documentBuilder.close();
	}

	private String encodeHTML( String s ) {
		// Builds the escaped copy one character at a time, so output length grows only for the
		// escaped characters.
		StringBuffer out = new StringBuffer();
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			// Only quote, angle brackets and non-ASCII are escaped; '&' passes through unchanged.
			// For example 'é' becomes "&#233;".
			if (c > 127 || c=='"' || c=='<' || c=='>') {
				// The numeric entity uses the UTF-16 code unit, for example '<' becomes "&#60;".
				out.append("&#"+(int)c+";");
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Returns a fixed sample text per primitive type, and an empty string for Object, Unknown and
	 * Nothing; any other type throws.
	 */
	private String getPrimitiveExampleValue(IDataType dataType) {
		String value = "";
		
		switch(dataType.getType()) {
			case Integer:
				value = Integer.valueOf(123).toString();
				break;
			case Long:
			case AutoNumber:
				value = Long.valueOf(123).toString();
				break;
			case Float:
				// Double.toString prints this value as "1234.5677490234375".
				value = Double.toString(1234.5677490234375);
				break;
			case Currency:
				value = Double.toString(1234.5678);
				break;
			case Boolean:
				value = Boolean.valueOf(false).toString();
				break;
			case String:
				value = "exampleString";
				break;
			case Object:
				break;
			case Datetime:
				// Uses the current time formatted in UTC, so the sample changes with each page
				// render.
				value = DataType.convertDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC");
				break;
			case Binary:
				value="[Binary data]";
				break;
			case Enumeration:
				value = "[key]";
				break;
			case HashString:
				value = "[hash]";
				break;
			case Decimal:
				// Prints as "10".
				value = new BigDecimal(10).toString();
				break;
			case Unknown:
			case Nothing:
				break;
			default:
				throw new DravivoRuntimeException("Encountered unknown data type while trying to generate WSDL documentation.");
		}
		return value;
	}
}
