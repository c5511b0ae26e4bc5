/*
 * Writes an HTML help page for published web services to a caller-supplied Writer, one fragment
 * per public method, using inline CSS headings and paragraphs. writeHeader opens the html and body
 * elements and writeFooter closes them, so any page must begin with the first and end with the
 * second, with the other write methods in between. Sample SOAP request and response bodies are
 * built with XmlBuilder into a StringBuilder. The builder walks the microflow's input parameters
 * or return type together with the published member tree, recursing through associations, and the
 * result is escaped by encodeHTML before it goes inside a pre block. Leaf values are fixed samples
 * chosen by data type in getPrimitiveExampleValue.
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

public class PublicHTMLDocumentationBuilder
{
	/**
	 * Source of microflow parameter and return types, data types and association metadata; it is
	 * also handed to every XmlBuilder created here.
	 */
	private final ICore core;

	public PublicHTMLDocumentationBuilder(ICore core)
	{
		this.core = core;
	}

	/**
	 * Emits the doctype, the head with its style sheet, and the opening body tag, which stays open
	 * until writeFooter; the title appears both in the head and as the h1 heading.
	 */
	public void writeHeader(Writer writer, String title) throws IOException
	{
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
		writer.write("<h1>" + title + "</h1>");
	}

	public void writeMetaInfo(Writer writer, String documentation) throws IOException
	{
		writer.write("<p>");
		writer.write(documentation);
		writer.write("</p>");
	}

	public void writeService(Writer writer, String webserviceURL, String serviceName,
			Map<Integer, ModelVersionedService> services) throws IOException
	{
		writer.write("<h2>" + serviceName + "</h2>");
		// Walks the entries in the reverse of the map's own iteration order, so entries iterated
		// with keys 1, 2, 3 are written as 3, 2, 1.
		for (Map.Entry<Integer, ModelVersionedService> service : Lists.reverse(Lists.newArrayList(services.entrySet())))
		{
			// The service name is appended directly with no separator added, so webserviceURL must
			// already end with one; the result depends only on the two arguments and is the same
			// for every entry.
			String serviceURL = new StringBuilder(webserviceURL).append(serviceName).toString();

			writer.write("<p>The WSDL schema is located at <a href=\"" + serviceURL + "?wsdl\">" + serviceURL
					+ "?wsdl</a></p>");
			writer.write("<p>The XSD schema definition is located at <a href=\"" + serviceURL + "?xsd\">" + serviceURL
					+ "?xsd</a></p>");

			writer.write("<h4>Available operations</h4>");
			for (ModelPublishedOperation operation : (service.getValue()).getOperations())
			{
				// Each operation link is the service URL plus "/" plus the operation name.
				String operationURL = new StringBuilder(serviceURL).append("/").append(operation.getName()).toString();
				writer.write("<div><a href=\"" + operationURL + "\">" + operation.getName() + "</a></div>");
			}
		}
	}

	public void writeFooter(Writer writer) throws IOException
	{
		writer.write("</body>");
		writer.write("</html>");
	}

	public void writeOperationMetaInfo(Writer writer, String name, String documentation) throws IOException
	{
		writer.write("<h2>Operation: " + name + "</h2>");
		writer.write("<p>");
		writer.write("<h3>Description</h3>");
		writer.write("<p>");
		// Only an exact empty string is replaced by the placeholder text; any other value is
		// written as given.
		writer.write(!("".equals(documentation)) ? documentation : "Not specified in the model");
		writer.write("</p>");
		writer.write("</p>");
	}

	public void writeSoapStart(Writer writer) throws IOException
	{
		writer.write("<p>");
		writer.write("<h3>SOAP</h3>");
		writer.write("<p>The following is a sample SOAP request and response. The example values shown need to be replaced with actual values.</p>");
	}

	public void writeSoapRequest(Writer writer, ModelPublishedOperation operation, String namespace) throws IOException
	{
		writer.write("<p><i>Example SOAP request:</i></p>");
		writer.write("<pre>");
		// The request sample always uses these fixed placeholder credentials; they appear only if
		// the service uses username/password header authentication.
		writer.write(buildSoapRequestXML(operation, namespace, "exampleUser", "examplePassword"));
		writer.write("</pre>");
	}

	private String buildSoapRequestXML(ModelPublishedOperation operation, String namespace, String username, String password)
	{
		StringBuilder soapRequest = new StringBuilder();
		XmlBuilder builder = new XmlBuilder(soapRequest, true, core);
		// The envelope declares the xsd, soap, xsi and tns prefixes, with tns bound to the
		// caller's namespace so the operation and authentication elements resolve against it.
		builder.header("soap", "Envelope")
				.addNamespace("xsd", "http://www.w3.org/2001/XMLSchema")
				.addNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/")
				.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance")
				.addNamespace("tns", namespace)
				.closeHeader();

		// The SOAP header is written only for username/password authentication; the closing calls
		// end password, authentication and Header in that order, leaving Envelope open.
		if (operation.getPublishedService().getHeaderAuthentication() == ModelHeaderAuthentication.USERNAMEPASSWORD)
		{
			builder.open("soap", "Header")
					.open("tns:authentication")
					.open("username")
					.writeText(username)
					.close()
					.open("password")
					.writeText(password)
					.close()
					.close()
					.close();
		}

		builder.open("soap", "Body")
				.open("tns", operation.getName());

		buildSoapRequestInputParameters(builder, operation);

		// These three closes end the operation element, Body and Envelope, matching the opens
		// above.
		builder.close().close().close();

		return encodeHTML(soapRequest.toString());
	}

	private void buildSoapRequestInputParameters(XmlBuilder builder, ModelPublishedOperation operation)
	{
		String microflow = operation.getMicroflow();
		// Each microflow input parameter must have a published parameter keyed as
		// "microflow.parameterName", e.g. "MyModule.CreateOrder.order"; the element names and
		// member list all come from that entry.
		for (Map.Entry<String, IDataType> parameter : core.getInputParameters(microflow).entrySet())
		{
			String parameterName = parameter.getKey();
			IDataType parameterType = parameter.getValue();
			ModelPublishedParameter publishedParameter = operation.getParametersByMicroflowName().get(
					microflow + "." + parameterName);

			builder.open(publishedParameter.getElementName());
			if (parameterType.isList())
			{
				// Lists are illustrated with three example items
				builder.open(publishedParameter.getObjectElementName());
				buildDataMembers(builder, parameterType, publishedParameter.getMembers());
				builder.close();

				builder.open(publishedParameter.getObjectElementName());
				buildDataMembers(builder, parameterType, publishedParameter.getMembers());
				builder.close();

				builder.open(publishedParameter.getObjectElementName());
				buildDataMembers(builder, parameterType, publishedParameter.getMembers());
				builder.close();
			}
			else
			{
				// A single object puts its members directly under the parameter element, while a
				// primitive gets one sample value as text.
				if (parameterType.isDravivoObject())
					buildDataMembers(builder, parameterType, publishedParameter.getMembers());
				else
				{
					builder.writeText(getPrimitiveExampleValue(parameterType));
				}
			}
			builder.close();
		}
	}

	public void writeSoapResponse(Writer writer, ModelPublishedOperation operation, String namespace)
			throws IOException
	{
		writer.write("<p><i>Example SOAP response:</i></p>");
		writer.write("<pre>");
		writer.write(buildSoapResponseXML(operation, namespace));
		writer.write("</pre>");
	}

	private String buildSoapResponseXML(ModelPublishedOperation operation, String namespace)
	{
		StringBuilder soapResponse = new StringBuilder();
		XmlBuilder builder = new XmlBuilder(soapResponse, true, core);
		// Unlike the request, the response envelope carries no SOAP header and declares its
		// namespaces straight on the opened element.
		builder.open("soap:Envelope")
				.addNamespace("xsd", "http://www.w3.org/2001/XMLSchema")
				.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance")
				.addNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/")
				.addNamespace("tns", namespace);

		builder.open("soap:Body");
		// The wrapper name is the operation name plus "Response", e.g. "GetOrders" becomes
		// "GetOrdersResponse".
		builder.open("tns:" + operation.getName() + "Response");

		buildSoapReponseReturnValue(builder, operation);

		builder.close();
		builder.close();
		builder.close();

		return encodeHTML(soapResponse.toString());
	}

	private void buildSoapReponseReturnValue(XmlBuilder builder, ModelPublishedOperation operation)
	{
		IDataType returnType = core.getReturnType(operation.getMicroflow());

		// A microflow returning Nothing leaves the response wrapper empty.
		if (returnType.getType() == IDataType.DataTypeEnum.Nothing)
			return;

		// Unlike list input parameters, list return items are repeated directly under the response
		// wrapper with no extra list element around them.
		if (returnType.isList())
		{
			// Lists are illustrated with three example items
			builder.open(operation.getReturnElementName());
			buildDataMembers(builder, returnType, operation.getReturnMembers());
			builder.close();

			builder.open(operation.getReturnElementName());
			buildDataMembers(builder, returnType, operation.getReturnMembers());
			builder.close();

			builder.open(operation.getReturnElementName());
			buildDataMembers(builder, returnType, operation.getReturnMembers());
			builder.close();
		}
		else
		{
			builder.open(operation.getReturnElementName());
			if(returnType.isDravivoObject())
				buildDataMembers(builder, returnType, operation.getReturnMembers());
			else {
				builder.writeText(getPrimitiveExampleValue(returnType));
			}
			builder.close();
		}
	}

	/**
	 * Opens one element per published member: attributes get a sample leaf value, and associations
	 * recurse through buildDataAssociation. Recursion ends when a member list has no further
	 * associations, so nesting depth follows the published member tree.
	 */
	private void buildDataMembers(XmlBuilder builder, IDataType type, List<ModelDataMember> members)
	{
		for (ModelDataMember member : members)
		{
			builder.open(member.getElementName());

			if (member instanceof ModelDataAttribute)
			{
				ModelDataAttribute da = (ModelDataAttribute) member;

				IDataType dataType = null;
				// For an object type, the attribute's own data type is looked up from the object
				// type and the attribute name taken from the member's path. Otherwise the
				// enclosing type itself provides the sample.
				if(type.isDravivoObject()){
					String attributeName = Paths.getAttributeName(da.getAttribute());
					dataType = core.createDataType(type.getObjectType(), attributeName);
				}
				else
					dataType = type;

				builder.writeText(getPrimitiveExampleValue(dataType));
			}
			else if (member instanceof ModelDataAssociation)
			{
				ModelDataAssociation association = (ModelDataAssociation) member;
				IMetaAssociation metaAssociation = core.getMetaAssociation(association.getAssociation());
				// A reference set is shown with three child objects, like the list examples; any
				// other association type gets a single child object.
				if (metaAssociation.getType() == IMetaAssociation.AssociationType.REFERENCESET)
				{
					buildDataAssociation(builder, type, association, metaAssociation);
					buildDataAssociation(builder, type, association, metaAssociation);
					buildDataAssociation(builder, type, association, metaAssociation);
				}
				else
					buildDataAssociation(builder, type, association, metaAssociation);
			}

			builder.close();
		}
	}

	private void buildDataAssociation(XmlBuilder builder, IDataType type, ModelDataAssociation association,
			IMetaAssociation metaAssociation)
	{
		// The child object element wraps the members of whichever entity is on the far side of the
		// association.
		builder.open(association.getObjectElementName());
		IDataType childDataType = null;
		String childTypeName = null;

		// The other side of the association relative to the current object type
		if (core.isSubClassOf(metaAssociation.getParent(), core.getMetaObject(type.getObjectType())))
			childTypeName = metaAssociation.getChild().getName();
		else
			childTypeName = metaAssociation.getParent().getName();

		// The child type is built from the entity name alone, and its members come from the
		// association's own published child members rather than from the enclosing list.
		childDataType = core.createDataType(childTypeName);
		buildDataMembers(builder, childDataType, association.getChildMembers());

		builder.close();
	}

	/**
	 * Escapes characters above 127 and the double quote, less-than and greater-than signs as
	 * decimal character references, so '<' becomes "&#60;" and 'é' becomes "&#233;". The sample
	 * XML then shows as text inside the pre block, and non-ASCII characters stay representable
	 * under the iso-8859-1 charset declared in writeHeader.
	 */
	private String encodeHTML(String string)
	{
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < string.length(); i++)
		{
			char c = string.charAt(i);
			if (c > 127 || c == '"' || c == '<' || c == '>')
				sb.append("&#" + ((int) c) + ";");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Maps a data type to a fixed sample string. Nothing, Unknown and Object yield the empty
	 * string, and any enumeration constant not listed reaches the default branch and throws.
	 */
	private String getPrimitiveExampleValue(IDataType type)
	{
		String value = "";
		switch (type.getType())
		{
			case AutoNumber:
			case Long:
				// AutoNumber and Long share the sample "123".
				value = Long.valueOf(123L).toString();
				break;
			case Binary:
				value = "[Binary data]";
				break;
			case Boolean:
				value = Boolean.valueOf(false).toString();
				break;
			case Currency:
				value = Double.toString(1234.5678);
				break;
			case Datetime:
				// Uses the current time formatted in UTC, so this sample changes each time a page
				// is generated.
				value = DataType.convertDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC");
				break;
			case Decimal:
				// Yields "10".
				value = new BigDecimal(10).toString();
				break;
			case Enumeration:
				value = "[key]";
				break;
			case Float:
				value = Double.toString(1234.5677490234375);
				break;
			case HashString:
				value = "[hash]";
				break;
			case Integer:
				value = Integer.valueOf(123).toString();
				break;
			case String:
				value = "exampleString";
				break;
			case Nothing:
			case Unknown:
			case Object:
				break;
			default:
				// Thrown for data type constants this switch does not list, which stops generation
				// of the whole documentation page.
				throw new DravivoRuntimeException(
						"Encountered unknown data type while trying to generate WSDL documentation.");
		}
		return value;

	}
}
