/*
 * Renders the HTML documentation pages for published SOAP services. A page starts with
 * writeHeader, continues with a service listing or an operation section, and ends with
 * writeFooter, all on one Writer supplied by the caller. Operation sections embed a sample SOAP
 * request and response, built with XmlBuilder from the operation's microflow input parameters or
 * return type and the model's data members. The samples hold fixed example values and are
 * entity-encoded so they show as text inside pre blocks. Associations are followed recursively to
 * the entity at the other end; the core handle taken at construction is the only state.
 */
package com.dravivo.integration.webservices.publish.documentation;

import com.google.common.collect.Lists;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.util.DataType;
import com.dravivo.integration.model.integration.ModelHeaderAuthentication;
import com.dravivo.integration.model.webservices.ModelDataAssociation;
import com.dravivo.integration.model.webservices.ModelDataAttribute;
import com.dravivo.integration.model.webservices.ModelDataMember;
import com.dravivo.integration.model.webservices.ModelPublishedOperation;
import com.dravivo.integration.model.webservices.ModelPublishedParameter;
import com.dravivo.integration.model.webservices.ModelVersionedService;
import com.dravivo.integration.xml.XmlBuilder;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.util.paths.Paths;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class PublicHTMLDocumentationBuilder {

	/**
	 * Model and runtime lookups (input parameters, return types, entities, associations) use this
	 * core.
	 */
	private final ICore core;
	
	public PublicHTMLDocumentationBuilder(LocalComponent component) {
		this.core = component.core();
	}

	/**
	 * Writes the doctype, a head with inline styles, the opening body and an h1; the title is
	 * inserted as given in both the title element and the h1.
	 */
	public void writeHeader( Writer writer, String title ) throws IOException {
		writer.write( "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"" );
		writer.write( "\"http://www.w3.org/TR/html4/loose.dtd\">" );
		writer.write( "<html>" );
		
		writer.write( "<head>" );
		
		writer.write( "<title>" + title + "</title>" );
		writer.write( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">" );
		
		writer.write( "<style type=\"text/css\">" );
		writer.write( "body{font-family: verdana;}" );
		writer.write( "h1{font-size: 120%;color: #D7690A;}" );
		writer.write( "h2{font-size: 100%;margin-top: 2%;color: #108BCE;}" );
		writer.write( "h3{font-size: 90%;margin-top: 2%;color: #00008B;}" );
		writer.write( "h4{font-size: 80%;margin-top: 1%;color: #444444;}" );
		writer.write( "p{font-size: 80%;}" );
		writer.write( "div{font-size: 80%;}" );
		writer.write( "ul{margin-bottom: 1%;}" );
		writer.write( "li{font-size: 80%;font-style: italic;}" );
		writer.write( "pre{margin:0 0 0 1em;background-color: #e0e0e0; padding: 5px; font-family: Courier New; font-size: small; margin-top: -5px; border: 1px #f0f0e0 solid;}" );
		writer.write( "</style>" );
		writer.write( "</head>" );
		
		writer.write( "<body>" );
		
		// Start document by writing the header.
		writer.write( "<h1>" + title + "</h1>" );
		
	}
	
	/**
	 * The text is written as given, so any markup in it is rendered by the browser.
	 */
	public void writeMetaInfo( Writer writer, String metaInfo ) throws IOException {
		writer.write( "<p>" );
		writer.write( metaInfo );
		writer.write( "</p>" );
	}
		
	public void writeService( Writer writer, StringBuilder serviceURL, String serviceURI, Map<Integer, ModelVersionedService> serviceVersions ) throws IOException {
		
		// Header
		writer.write( "<h2>" + StringEscapeUtils.escapeHtml4( serviceURI ) + "</h2>" );

		// Lists.reverse gives a reversed view of a copied entry list, so versions appear in the
		// reverse of the map's iteration order; a map iterating keys 1, 2, 3 is shown as 3, 2, 1.
		for ( Map.Entry<Integer, ModelVersionedService> serviceEntry : Lists.reverse( Lists.newArrayList(serviceVersions.entrySet()) ) ) {
			ModelVersionedService versionedService = serviceEntry.getValue();
			StringBuilder builder = new StringBuilder(serviceURL);
			builder.append(serviceURI);
			String serviceVersionURL = builder.toString();
			// Escaped once and reused for both the href and the visible text of the WSDL and XSD
			// links.
			String escapedServiceVersionURL = StringEscapeUtils.escapeHtml4( serviceVersionURL );

			writer.write( "<p>The WSDL schema is located at <a href=\"" + escapedServiceVersionURL + "?wsdl\">" + escapedServiceVersionURL + "?wsdl</a></p>" );
			writer.write( "<p>The XSD schema definition is located at <a href=\"" + escapedServiceVersionURL + "?xsd\">" + escapedServiceVersionURL + "?xsd</a></p>" );
	
			writer.write( "<h4>Available operations</h4>" );
			
			for ( ModelPublishedOperation publishedOperation : versionedService.getOperations() ) {
				StringBuilder url = new StringBuilder(serviceVersionURL);
				url.append("/");
				url.append(publishedOperation.getName());
				writer.write( "<div><a href=\"" + StringEscapeUtils.escapeHtml4( url.toString() ) + "\">" + StringEscapeUtils.escapeHtml4( publishedOperation.getName() ) + "</a></div>" );
			}
		}		
	}
	
	public void writeFooter( Writer writer ) throws IOException {		
		// End document
		writer.write( "</body>" );
		writer.write( "</html>" );
	}
	
	/**
	 * An empty documentation string is replaced by a fixed notice; the operation name and any
	 * non-empty documentation are written as given.
	 */
	public void writeOperationMetaInfo( Writer writer, String operationName, String documentation ) throws IOException {

		// Header
		writer.write( "<h2>Operation: " + operationName + "</h2>" );
		
		writer.write( "<p>" );
		
		writer.write( "<h3>Description</h3>" );

		writer.write( "<p>" );
		writer.write( (!"".equals( documentation )) ? documentation : "Not specified in the model" );
		writer.write( "</p>" );

		writer.write( "</p>" );

	}
	
	/**
	 * WebserviceDocHandler calls writeSoapRequest and writeSoapResponse right after this heading
	 * and introduction.
	 */
	public void writeSoapStart( Writer writer ) throws IOException {
		writer.write( "<p>" );
		
		writer.write( "<h3>SOAP</h3>" );
		writer.write( "<p>The following is a sample SOAP request and response. The example values shown need to be replaced with actual values.</p>" );
	}
	
	// Write a SOAP request based on the input parameters of the input message
	public void writeSoapRequest( Writer writer, ModelPublishedOperation publishedOperation, String serviceUri ) throws IOException {
		
		writer.write( "<p><i>Example SOAP request:</i></p>" );
		writer.write( "<pre>"  );
		// The sample credentials appear in the output only when the service uses username/password
		// header authentication.
		writer.write( buildSoapRequestXML( publishedOperation, serviceUri, "exampleUser", "examplePassword" ) );
		writer.write( "</pre>"  );
		
	}

	// Build a SOAP string based on the input parameters of the input message
	public String buildSoapRequestXML( ModelPublishedOperation publishedOperation, String serviceUri, String userName, String password ) {
		
		// The envelope's body holds a tns:<operation> element with one child per input parameter,
		// preceded by a soap:Header for username/password services.
		StringBuilder result = new StringBuilder();
		XmlBuilder builder = new XmlBuilder( result, XmlBuilder.DocumentType.XML, true, this.core );
		// header() writes the root element with its namespace declarations; tns is bound to the
		// service URI passed in.
		builder.header("soap", "Envelope")
			.addNamespace( "xsd", "http://www.w3.org/2001/XMLSchema" )
			.addNamespace( "soap", "http://schemas.xmlsoap.org/soap/envelope/" )
			.addNamespace( "xsi", "http://www.w3.org/2001/XMLSchema-instance" )
			.addNamespace( "tns", serviceUri )
			.closeHeader();
		
		// Only this authentication mode adds the header; in any other mode the envelope holds just
		// the body.
		if ( publishedOperation.getPublishedService().getHeaderAuthentication() == ModelHeaderAuthentication.USERNAMEPASSWORD ) {
			builder.open( "soap", "Header" )
				.open( "tns:authentication" )
				.open( "username" ).writeText( userName ).close()
				.open( "password" ).writeText( password ).close()
				.close()
				.close();
		}
		
  		builder.open( "soap", "Body" )
					.open( "tns", publishedOperation.getName() );
  		
		// Parameters are written while the builder is inside the operation element, so the three
		// closes below end the operation, Body and Envelope in that order.
		this.buildSoapRequestInputParamers( builder, publishedOperation );
		builder.close()
				.close()
			.close();
		
		// encodeHTML turns <, > and double quotes into numeric entities, so the string can sit
		// inside a pre block and be read as XML text.
		return encodeHTML( result.toString() );
	}
	
	private void buildSoapRequestInputParamers( XmlBuilder builder, ModelPublishedOperation publishedOperation ) {
		
		String inputMessageId = publishedOperation.getMicroflow();
		Map<String, IDataType> messageParameters = this.core.getInputParameters( inputMessageId );
		   
		for( Map.Entry<String, IDataType> entry : messageParameters.entrySet() ){
	        String messageParameterId = entry.getKey();
	        IDataType messageParameterType = entry.getValue();
	        
	        ModelPublishedParameter publishedParameter = publishedOperation.getParametersByMicroflowName().get( inputMessageId + "." + messageParameterId );
	        builder.open(publishedParameter.getElementName());
	        
	        // For lists (of DravivoObjects) always write 3 example objects
	        if ( messageParameterType.isList() ) {
	        	// Each of the three copies is wrapped in the parameter's object element name
	        	// inside the parameter element, e.g. three <order> elements inside <orders>.
	        	builder.open( publishedParameter.getObjectElementName() );
	        	buildDataMembers( builder, messageParameterType, publishedParameter.getMembers() );
	        	builder.close();
	        	builder.open( publishedParameter.getObjectElementName() );
	        	buildDataMembers( builder, messageParameterType, publishedParameter.getMembers() );
	        	builder.close();
	        	builder.open( publishedParameter.getObjectElementName() );
	        	buildDataMembers( builder, messageParameterType, publishedParameter.getMembers() );
	        	builder.close();
	        } else if ( messageParameterType.isDravivoObject() ) {
	        	// A single object's members sit directly in the parameter element, with no object
	        	// element around them.
	        	buildDataMembers( builder, messageParameterType, publishedParameter.getMembers() );
	        } else {
	        	builder.writeText( getPrimitiveExampleValue( messageParameterType ) );
	        }
	        // Closes the parameter element opened before the type check, in all three cases.
	        builder.close();
		}
	}
	
	/**
	 * Counterpart of writeSoapRequest for the sample response, given the same service URI.
	 */
	public void writeSoapResponse(Writer w, ModelPublishedOperation publishedOperation, String serviceUri) throws IOException {
		
		w.write("<p><i>Example SOAP response:</i></p>");
		w.write("<pre>");
		w.write(buildSoapResponseXML(publishedOperation, serviceUri));
		w.write("</pre>");
	}
	
	// Build a SOAP string based on the return parameters of the output message
	public String buildSoapResponseXML(ModelPublishedOperation publishedOperation, String serviceUri) {
		// Builds Envelope, Body and a tns:<operation>Response element holding the return value;
		// unlike the request, no soap:Header is written, even for authenticated services.
		StringBuilder result = new StringBuilder();
		XmlBuilder builder = new XmlBuilder( result, XmlBuilder.DocumentType.XML, true, this.core );
		builder.open("soap:Envelope")
				.addNamespace( "xsd", "http://www.w3.org/2001/XMLSchema" )
				.addNamespace( "xsi", "http://www.w3.org/2001/XMLSchema-instance" )
				.addNamespace( "soap", "http://schemas.xmlsoap.org/soap/envelope/" )
				.addNamespace( "tns", serviceUri );
		
  		builder.open( "soap:Body" );
  		builder.open( "tns:" + publishedOperation.getName() + "Response" );
  		this.buildSoapReponseReturnValue( builder, publishedOperation );
  		builder.close();
  		builder.close();
  		builder.close();
		
		return encodeHTML( result.toString() );
	}
		
	private void buildSoapReponseReturnValue(XmlBuilder builder, ModelPublishedOperation publishedOperation ) {
		
		// The return type is read from the same microflow whose input parameters the request
		// sample uses.
		String outputMessageId = publishedOperation.getMicroflow();
		IDataType outputMessageType = this.core.getReturnType( outputMessageId );
		
		// if there is no return type, we're done
		if ( outputMessageType.getType() == IDataType.DataTypeEnum.Nothing )
			return;
		
		// For lists (of DravivoObjects) always write 3 example objects
		if ( outputMessageType.isList() ) {
			// A list result repeats the return element three times directly inside the response
			// element, each holding the members.
			builder.open( publishedOperation.getReturnElementName() );
			buildDataMembers( builder, outputMessageType, publishedOperation.getReturnMembers() );
			builder.close();
			builder.open( publishedOperation.getReturnElementName() );
			buildDataMembers( builder, outputMessageType, publishedOperation.getReturnMembers() );
			builder.close();
			builder.open( publishedOperation.getReturnElementName() );
			buildDataMembers( builder, outputMessageType, publishedOperation.getReturnMembers() );
			builder.close();
		} else {
			// A non-list result gets exactly one return element, holding either the object's
			// members or a primitive sample value.
			builder.open( publishedOperation.getReturnElementName() );
			if (outputMessageType.isDravivoObject() ) {
				buildDataMembers( builder, outputMessageType, publishedOperation.getReturnMembers() );	
			} else {
				builder.writeText( getPrimitiveExampleValue( outputMessageType ) );
			}
			builder.close(); // closing return tag
		}
	}
	
	/**
	 * Writes one element per model member, in list order. Attributes get a sample value for their
	 * type, and associations get one or three nested object elements from buildDataAssociation.
	 * That method calls back here for the associated entity, so the nesting depth follows the
	 * member tree of the model.
	 */
	private void buildDataMembers( XmlBuilder builder, IDataType outputMessageParameterType, List<ModelDataMember> modelDataMembers)
	{
		for(ModelDataMember modelDataMember : modelDataMembers)
		{
			builder.open(modelDataMember.getElementName());
			if(modelDataMember instanceof ModelDataAttribute)
			{
				ModelDataAttribute modelDataAttribute = (ModelDataAttribute) modelDataMember;
				IDataType attributeDataType = null;
				// For an object type, the attribute's own type is looked up on the entity by the
				// attribute name taken from its path; otherwise the enclosing type itself is used.
				if(outputMessageParameterType.isDravivoObject()) {
					String attributeName = Paths.getAttributeName(modelDataAttribute.getAttribute());
					attributeDataType = this.core.createDataType(outputMessageParameterType.getObjectType(), attributeName);
				} else {
					attributeDataType = outputMessageParameterType;
				}
				builder.writeText(getPrimitiveExampleValue(attributeDataType));
			}
			else if(modelDataMember instanceof ModelDataAssociation)
			{
				ModelDataAssociation modelDataAssociation = ((ModelDataAssociation) modelDataMember);
				// The association is resolved from the model so its kind can choose between one
				// and three example elements.
				IMetaAssociation association = core.getMetaAssociation(((ModelDataAssociation) modelDataMember).getAssociation());
				
				// a reference set gets 3 example elements, a reference a single one
				if(association.getType() == IMetaAssociation.AssociationType.REFERENCESET) 
				{
					this.buildDataAssociation(builder, outputMessageParameterType, modelDataAssociation, association);
					this.buildDataAssociation(builder, outputMessageParameterType, modelDataAssociation, association);
					this.buildDataAssociation(builder, outputMessageParameterType, modelDataAssociation, association);
				}
				else
				{
					this.buildDataAssociation(builder, outputMessageParameterType, modelDataAssociation, association);
				}
			}
			builder.close();
		}
	}
	
	/**
	 * Wraps the associated entity's members in the association's object element. The entity at the
	 * other end comes from core.isSubClassOf(parent, current entity): when it holds, the child
	 * entity is used, otherwise the parent.
	 */
	private void buildDataAssociation(XmlBuilder builder, IDataType dataType, ModelDataAssociation modelDataAssociation,  IMetaAssociation association)
	{
		builder.open(modelDataAssociation.getObjectElementName());
		IDataType otherWayAroundDataType = null;
		String entityName = "";
		if(this.core.isSubClassOf(association.getParent(), this.core.getMetaObject(dataType.getObjectType())))
		{
			entityName = association.getChild().getName();
		}
		else
		{
			entityName = association.getParent().getName();
		}
		// A data type built from the entity name alone, so the nested attributes resolve against
		// that entity in buildDataMembers.
		otherWayAroundDataType = this.core.createDataType(entityName);
		this.buildDataMembers(builder, otherWayAroundDataType, modelDataAssociation.getChildMembers());
		builder.close();
	}
		
	/**
	 * Encodes every char above 127, plus the double quote, < and >, as a decimal entity; for
	 * example, é becomes &#233;. Ampersands and single quotes pass through unchanged.
	 */
	private String encodeHTML( String input ) {
		// Each UTF-16 unit is checked on its own, so a character outside the basic plane becomes
		// two entities, one per surrogate.
		StringBuffer sb = new StringBuffer();
		
		for ( int index = 0; index < input.length(); index++ ) {
			char c = input.charAt( index );
			
			// Check if the character has a representation in the allowed char's (128 ASCII-chars) or one of the reserved character is used.
			if ( ( c > 127 ) || ( c == '\"' ) || ( c == '<' ) || ( c == '>' ) ) {
				sb.append( "&#" + (int) c + ";" );
			} else {
				sb.append( c );
			}
		}
		
		return sb.toString();
	}
	
		
	/**
	 * Returns a fixed sample text per data type; types without a case, such as Nothing, give an
	 * empty string.
	 */
	private String getPrimitiveExampleValue(IDataType type) {
		String result = "";
		
		switch (type.getType()) {
			// AutoNumber and Long share the sample 123.
			case AutoNumber:
			case Long:
				long l = 123L;
				result =  Long.valueOf( l ).toString();
				break;
			case Binary:
				result = "[Binary data]";
				break;
			case Boolean:
				boolean b = false;
				result = Boolean.valueOf( b ).toString();
				break;
			case Currency:
				double p = 1234.5678d;
				result = Double.toString( p );
				break;
			case Datetime:
				// Uses the current time, so the sample changes on each page load; it is rendered
				// for the UTC zone.
				Date d = new Date();
				result = DataType.convertDate( d, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC" );
				break;
			case Enumeration:
				result = "[key]";
				break;
			case Float:
				// The float literal is widened to double, so the printed text carries the float's
				// rounding error instead of reading 1234.5678 like the Currency sample.
				double f = 1234.5678f;
				result = Double.toString( f );
				break;
			case HashString:
				result = "[hash]";
				break;
			case Integer:
				int i = 123;
				result = Integer.valueOf( i ).toString();
				break;
			case String:
				result = "exampleString";
				break;
			default:
				break;
		}
		return result;
	}
		
}
