/*
 * Produces the HTML documentation pages for published services, including sample SOAP request and
 * response messages. Page methods write fragments straight to a Writer, so a caller opens with
 * writeHtmlHeader, adds sections, and ends with writeHtmlFooter. The SOAP samples are built with
 * XmlBuilder into a StringBuilder from the operation's model and the microflow signature that core
 * reports. They are filled with fixed placeholder values per data type, then escaped so the XML
 * shows as text inside a pre block. Lists and reference sets appear as three repeated entries to
 * show repetition.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.util.DataType;
import com.dravivo.integration.model.webservices.ModelHeaderAuthentication;
import com.dravivo.integration.model.webservices.ModelDataAssociation;
import com.dravivo.integration.model.webservices.ModelDataAttribute;
import com.dravivo.integration.model.webservices.ModelDataMember;
import com.dravivo.integration.model.webservices.ModelPublishedOperation;
import com.dravivo.integration.model.webservices.ModelPublishedParameter;
import com.dravivo.integration.model.webservices.ModelVersionedService;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.util.paths.Paths;
import org.apache.commons.lang3.StringEscapeUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class WsdlPageRenderer {

	/**
	 * Source of the microflow signatures, data types and association metadata used to build the
	 * SOAP samples.
	 */
	private final InternalCore core;

	public WsdlPageRenderer(LocalComponent component) {
		core = component.core();
	}

	public void writeHtmlHeader(Writer writer, String title) throws IOException {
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

	public void writeParagraph(Writer writer, String content) throws IOException {
		writer.write("<p>");
		writer.write(content);
		writer.write("</p>");
	}

	/**
	 * Versions are listed in reverse of the map's iteration order. serviceUrl is copied into a new
	 * builder for each version, so the caller's builder is not modified. Example: serviceUrl
	 * "base/" and name "Orders" give the links "base/Orders?wsdl" and "base/Orders?xsd", and
	 * operation "Create" gives "base/Orders/Create". Names are HTML-escaped before they reach the
	 * markup.
	 */
	@SuppressWarnings("unchecked")
	public void writeServiceIndex(Writer writer, StringBuilder serviceUrl, String serviceName, Map<Integer, ModelVersionedService> serviceVersions) throws IOException {
		writer.write("<h2>" + serviceName + "</h2>");

		for (Map.Entry<Integer, ModelVersionedService> serviceVersion : Lists.reverse(Lists.newArrayList(serviceVersions.entrySet()))) {
			ModelVersionedService service = serviceVersion.getValue();
			String serviceVersionUrl = StringEscapeUtils.escapeHtml4(new StringBuilder(serviceUrl).append(serviceName).toString());
			writer.write("<p>The WSDL schema is located at <a href=\"" + serviceVersionUrl + "?wsdl\">" + serviceVersionUrl + "?wsdl</a></p>");
			writer.write("<p>The XSD schema definition is located at <a href=\"" + serviceVersionUrl + "?xsd\">" + serviceVersionUrl + "?xsd</a></p>");
			writer.write("<h4>Available operations</h4>");

			for (ModelPublishedOperation operation : service.getOperations()) {
				String operationUrl = new StringBuilder(serviceVersionUrl).append("/").append(StringEscapeUtils.escapeHtml4(operation.getName())).toString();
				writer.write("<div><a href=\"" + operationUrl + "\">" + StringEscapeUtils.escapeHtml4(operation.getName()) + "</a></div>");
			}
		}
	}

	public void writeHtmlFooter(Writer writer) throws IOException {
		writer.write("</body>");
		writer.write("</html>");
	}

	public void writeOperationDescription(Writer writer, String operationName, String description) throws IOException {
		writer.write("<h2>Operation: " + operationName + "</h2>");
		writer.write("<p>");
		writer.write("<h3>Description</h3>");
		writer.write("<p>");
		// An empty description shows a fixed placeholder; any other value is written as it is,
		// markup included.
		writer.write(!"".equals(description) ? description : "Not specified in the model");
		writer.write("</p>");
		writer.write("</p>");
	}

	public void writeSoapSection(Writer writer) throws IOException {
		writer.write("<p>");
		writer.write("<h3>SOAP</h3>");
		writer.write("<p>The following is a sample SOAP request and response. The example values shown need to be replaced with actual values.</p>");
	}

	public void writeSoapRequestExample(Writer writer, ModelPublishedOperation operation, String publishedTargetNamespace) throws IOException {
		writer.write("<p><i>Example SOAP request:</i></p>");
		writer.write("<pre>");
		// The page uses placeholder credentials, and they appear only when the service uses
		// username/password header authentication.
		writer.write(buildSoapRequest(operation, publishedTargetNamespace, "exampleUser", "examplePassword"));
		writer.write("</pre>");
	}

	/**
	 * Returns the sample envelope as escaped text ready for a pre block, not as raw XML. The tns
	 * prefix is bound to publishedTargetNamespace, and the authentication header is added only for
	 * ModelHeaderAuthentication.USERNAMEPASSWORD.
	 */
	public String buildSoapRequest(ModelPublishedOperation operation, String publishedTargetNamespace, String username, String password) {
		StringBuilder result = new StringBuilder();
		XmlBuilder xml = new XmlBuilder(result, XmlBuilder.DocType.XML, true);
		xml.startRootElement("soap", "Envelope")
			.declareNamespace("xsd", "http://www.w3.org/2001/XMLSchema")
			.declareNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/")
			.declareNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance")
			.declareNamespace("tns", publishedTargetNamespace)
			.closeHeader();
		if (operation.getPublishedService().getHeaderAuthentication() == ModelHeaderAuthentication.USERNAMEPASSWORD) {
			xml.openTag("soap", "Header")
				.openElement("tns:authentication")
					.openElement("username").writeText(username).closeElement()
					.openElement("password").writeText(password).closeElement()
				.closeElement()
			.closeElement();
		}
		xml.openTag("soap", "Body")
			.openTag("tns", operation.getName());

		writeInputParameters(xml, operation);

		// These three closes end, in order, the operation element, the Body and the Envelope, so
		// the opens and closes must stay matched if elements are added.
		xml.closeElement()
		.closeElement()
		.closeElement();
		return escapeXml(result.toString());
	}

	/**
	 * Walks the microflow's input parameters as reported by core and writes one element per
	 * parameter.
	 */
	private void writeInputParameters(XmlBuilder xml, ModelPublishedOperation operation) {
		String microflow = operation.getMicroflow();
		final Map<String, IDataType> paramTypes = core.getInputParameters(microflow);
		for (Map.Entry<String, IDataType> paramType : paramTypes.entrySet()) {
			String argumentName = paramType.getKey();
			IDataType type = paramType.getValue();

			// The model keys parameters by microflow name plus argument name; for example,
			// microflow "Mod.Act" with argument "order" gives "Mod.Act.order".
			ModelPublishedParameter parameter = operation.getParametersByMicroflowName().get(microflow + "." + argumentName);

			xml.openElement(parameter.getElementName());
				// A list parameter gets three identical sample objects under its element, an
				// object parameter gets its members inline, and any other type gets a single
				// sample value.
				if (type.isList()) {
					xml.openElement(parameter.getObjectElementName());
						writeMembers(xml, type, parameter.getMembers());
					xml.closeElement();
					xml.openElement(parameter.getObjectElementName());
						writeMembers(xml, type, parameter.getMembers());
					xml.closeElement();
					xml.openElement(parameter.getObjectElementName());
						writeMembers(xml, type, parameter.getMembers());
					xml.closeElement();
				} else if (type.isDravivoObject()) {
					writeMembers(xml, type, parameter.getMembers());
				} else {
					xml.writeText(sampleValue(type));
				}
			xml.closeElement();
		}
	}

	public void writeSoapResponseExample(Writer writer, ModelPublishedOperation operation, String publishedTargetNamespace) throws IOException {
		writer.write("<p><i>Example SOAP response:</i></p>");
		writer.write("<pre>");
		writer.write(buildSoapResponse(operation, publishedTargetNamespace));
		writer.write("</pre>");
	}

	/**
	 * Uses the same escaping and tns binding as buildSoapRequest; the response has no header
	 * section.
	 */
	public String buildSoapResponse(ModelPublishedOperation operation, String publishedTargetNamespace) {
		StringBuilder result = new StringBuilder();
		XmlBuilder xml = new XmlBuilder(result, XmlBuilder.DocType.XML, true);
		xml.openElement("soap:Envelope")
			.declareNamespace("xsd", "http://www.w3.org/2001/XMLSchema")
			.declareNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance")
			.declareNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/")
			.declareNamespace("tns", publishedTargetNamespace);
		xml.openElement("soap:Body");
		xml.openElement("tns:" + operation.getName() + "Response");
		writeReturnValue(xml, operation);
		xml.closeElement();
		xml.closeElement();
		xml.closeElement();
		return escapeXml(result.toString());
	}

	/**
	 * Returns without writing anything when the microflow returns nothing, which leaves the
	 * Response element empty. Unlike a list parameter, a list return has no wrapping element; the
	 * return element itself is repeated three times.
	 */
	private void writeReturnValue(XmlBuilder xml, ModelPublishedOperation operation) {
		IDataType returnType = core.getReturnType(operation.getMicroflow());
		if (returnType.getType() == IDataType.DataTypeEnum.Nothing) {
			return;
		}
		if (returnType.isList()) {
			xml.openElement(operation.getReturnElementName());
			writeMembers(xml, returnType, operation.getReturnMembers());
			xml.closeElement();
			xml.openElement(operation.getReturnElementName());
			writeMembers(xml, returnType, operation.getReturnMembers());
			xml.closeElement();
			xml.openElement(operation.getReturnElementName());
			writeMembers(xml, returnType, operation.getReturnMembers());
			xml.closeElement();
		} else {
			xml.openElement(operation.getReturnElementName());
			if (returnType.isDravivoObject()) {
				writeMembers(xml, returnType, operation.getReturnMembers());
			} else {
				xml.writeText(sampleValue(returnType));
			}
			xml.closeElement();
		}
	}

	/**
	 * Writes one element per modelled member. Attributes get a sample value, and associations nest
	 * child objects by recursing through writeAssociation, so the depth follows the model's member
	 * tree.
	 */
	private void writeMembers(XmlBuilder xml, IDataType type, List<ModelDataMember> members) {
		for (ModelDataMember member : members) {
			xml.openElement(member.getElementName());
			if (member instanceof ModelDataAttribute) {
				ModelDataAttribute attribute = (ModelDataAttribute) member;
				IDataType attributeType;
				// For an object type, the attribute's own type is looked up from the object type
				// and the attribute name taken from its path; otherwise the enclosing type
				// supplies the sample value.
				if (type.isDravivoObject()) {
					String attributeName = Paths.getAttributeName(attribute.getAttribute());
					attributeType = core.createDataType(type.getObjectType(), attributeName);
				} else {
					attributeType = type;
				}
				xml.writeText(sampleValue(attributeType));
			} else if (member instanceof ModelDataAssociation) {
				ModelDataAssociation association = (ModelDataAssociation) member;
				IMetaAssociation metaAssociation = core.getMetaAssociation(association.getAssociation());
				// A reference set is shown with three sample child objects; any other association
				// is shown with one.
				if (metaAssociation.getType() == IMetaAssociation.AssociationType.REFERENCESET) {
					writeAssociation(xml, type, association, metaAssociation);
					writeAssociation(xml, type, association, metaAssociation);
					writeAssociation(xml, type, association, metaAssociation);
				} else {
					writeAssociation(xml, type, association, metaAssociation);
				}
			}
			xml.closeElement();
		}
	}

	private void writeAssociation(XmlBuilder xml, IDataType type, ModelDataAssociation modelAssociation, IMetaAssociation metaAssociation) {
		xml.openElement(modelAssociation.getObjectElementName());
		String childTypeName;
		// Chooses which end of the association to describe. When isSubClassOf holds for the
		// association's parent against the current object's meta object, the child end is nested;
		// otherwise the parent end is.
		if (core.isSubClassOf(metaAssociation.getParent(), core.getMetaObject(type.getObjectType()))) {
			childTypeName = metaAssociation.getChild().getName();
		} else {
			childTypeName = metaAssociation.getParent().getName();
		}
		writeMembers(xml, core.createDataType(childTypeName), modelAssociation.getChildMembers());
		xml.closeElement();
	}

	private String escapeXml(final String content) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < content.length(); i++) {
			char ch = content.charAt(i);
			// Non-ASCII characters and the quote and angle bracket characters become numeric
			// references, for example 'é' becomes "&#233;", so the XML sample shows as literal
			// text inside the pre block. The ampersand is not converted.
			if (ch > 0x7F || ch == '"' || ch == '<' || ch == '>') {
				b.append("&#" + (int) ch + ";");
			} else {
				b.append(ch);
			}
		}
		return b.toString();
	}

	@SuppressWarnings("deprecation")
    private String sampleValue(IDataType type) {
		// Any type not handled below keeps this empty string.
		String value = "";
		switch (type.getType()) {
		case AutoNumber:
		case Long:
			value = Long.valueOf(123).toString();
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
			// The Datetime sample is the current time formatted in UTC, so it changes every time
			// the page is rendered.
			value = DataType.convertDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC");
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
		}
		return value;
	}
}
