/*
 * Writes the public HTML documentation for published web services to a Writer and builds example
 * SOAP request and response envelopes. Callers write the page in sequence: writeHeader opens the
 * html and body elements, and writeFooter closes them. Between them go the service, operation and
 * SOAP sections. The sample envelopes come from XmlBuilder walking an operation's microflow
 * parameters and return type. The walk recurses through data members and associations, filling in
 * placeholder values. encodeHTML then escapes the result so it can sit inside a pre block.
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
import com.dravivo.integration.xml.XmlBuilder.DocumentType;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationType;
import com.dravivo.util.paths.Paths;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringEscapeUtils;

public class PublicHTMLDocumentationBuilder {

	/**
	 * Source of microflow signatures, entity and association metadata, and attribute data types
	 * for the samples.
	 */
	private final ICore core;

	public PublicHTMLDocumentationBuilder(LocalComponent component) {
		this.core = component.core();
	}

	/**
	 * The title goes into both the title element and the h1 heading exactly as given.
	 */
	public void writeHeader(Writer writer, String title) throws IOException {
		writer.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"");
		writer.write("\"http://www.w3.org/TR/html4/loose.dtd\">");
		writer.write("<html>");
		writer.write("<head>");
		writer.write("<title>" + title + "</title>");
		// The page declares iso-8859-1; the samples pass through encodeHTML, which writes any
		// character above 127 as a numeric entity.
		writer.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">");
		writer.write("<style type=\"text/css\">");
		writer.write("body{" + "font-family: verdana;" + "}");
		writer.write("h1{" + "font-size: 120%;" + "color: #D7690A;" + "}");
		writer.write("h2{" + "font-size: 100%;" + "margin-top: 2%;" + "color: #108BCE;" + "}");
		writer.write("h3{" + "font-size: 90%;" + "margin-top: 2%;" + "color: #00008B;" + "}");
		writer.write("h4{" + "font-size: 80%;" + "margin-top: 1%;" + "color: #444444;" + "}");
		writer.write("p{" + "font-size: 80%;" + "}");
		writer.write("div{" + "font-size: 80%;" + "}");
		writer.write("ul{" + "margin-bottom: 1%;" + "}");
		writer.write("li{" + "font-size: 80%;" + "font-style: italic;" + "}");
		writer.write("pre{"
				+ "margin:0 0 0 1em;background-color: #e0e0e0; padding: 5px; font-family: Courier New; font-size: small; margin-top: -5px; border: 1px #f0f0e0 solid;"
				+ "}");
		writer.write("</style>");
		writer.write("</head>");
		writer.write("<body>");
		writer.write("<h1>" + title + "</h1>");
	}

	/**
	 * The text is written as given, so any markup it contains is rendered.
	 */
	public void writeMetaInfo(Writer writer, String metaInfo) throws IOException {
		writer.write("<p>");
		writer.write(metaInfo);
		writer.write("</p>");
	}

	/**
	 * The service name is appended directly to serviceLocationUrl, so that URL must end with a
	 * separator. Example: "base/ws/" and "Orders" give the links "base/ws/Orders?wsdl" and
	 * "base/ws/Orders?xsd".
	 */
	public void writeService(Writer writer, String serviceLocationUrl, String serviceName,
			Map<Integer, ModelVersionedService> versions) throws IOException {
		writer.write("<h2>" + serviceName + "</h2>");

		// Lists the versions in reverse of the map's iteration order; for a map that iterates in
		// ascending key order, the highest version comes first.
		for (Entry<Integer, ModelVersionedService> versionEntry : Lists.reverse(Lists.newArrayList(versions
				.entrySet()))) {
			ModelVersionedService vs = versionEntry.getValue();

			// The URL does not depend on the version, so every version repeats the same WSDL and
			// XSD links.
			StringBuilder sb = new StringBuilder(serviceLocationUrl);
			sb.append(serviceName);
			String serviceUrl = sb.toString();
			String serviceUrlHtml = StringEscapeUtils.escapeHtml4(serviceUrl);

			writer.write("<p>The WSDL schema is located at <a href=\"" + serviceUrlHtml + "?wsdl\">" + serviceUrlHtml
					+ "?wsdl</a></p>");
			writer.write("<p>The XSD schema definition is located at <a href=\"" + serviceUrlHtml + "?xsd\">"
					+ serviceUrlHtml + "?xsd</a></p>");

			writer.write("<h4>Available operations</h4>");
			for (ModelPublishedOperation op : vs.getOperations()) {
				// Operation URL is the service URL plus "/" plus the operation name; it is escaped
				// in the href, but the link text shows the name as given.
				StringBuilder sb2 = new StringBuilder(serviceUrl);
				sb2.append("/");
				sb2.append(op.getName());
				String operationUrl = sb2.toString();
				writer.write("<div><a href=\"" + StringEscapeUtils.escapeHtml4(operationUrl) + "\">" + op.getName()
						+ "</a></div>");
			}
		}
	}

	public void writeFooter(Writer writer) throws IOException {
		writer.write("</body>");
		writer.write("</html>");
	}

	public void writeOperationMetaInfo(Writer writer, String operationName, String operationDescr) throws IOException {
		writer.write("<h2>Operation: " + operationName + "</h2>");

		writer.write("<p>");
		writer.write("<h3>Description</h3>");
		writer.write("<p>");
		// Only an exactly empty description gets the placeholder; whitespace-only text is written
		// as is.
		writer.write(("".equals(operationDescr) ? "Not specified in the model" : operationDescr));
		writer.write("</p>");
		writer.write("</p>");
	}

	public void writeSoapStart(Writer writer) throws IOException {
		// SOAP section
		writer.write("<p>");
		// Starts the SOAP section that writeSoapRequest and writeSoapResponse fill with their
		// samples.
		writer.write("<h3>SOAP</h3>");
		writer.write("<p>The following is a sample SOAP request and response. The example values shown need to be replaced with actual values.</p>");
	}

	public void writeSoapRequest(Writer writer, ModelPublishedOperation operation, String namespace) throws IOException {
		writer.write("<p><i>Example SOAP request:</i></p>");
		writer.write("<pre>");
		// The fixed placeholder credentials appear in the sample only for services that use
		// username/password header authentication.
		writer.write(buildSoapRequestXML(operation, namespace, "exampleUser", "examplePassword"));
		writer.write("</pre>");
	}

	/**
	 * Returns the envelope already HTML-escaped, so the result suits display in a pre block, not
	 * sending as a SOAP message.
	 */
	public String buildSoapRequestXML(ModelPublishedOperation operation, String namespace,
			String authenticationUsername, String authenticationPassword) {
		StringBuilder xml = new StringBuilder();

		XmlBuilder builder = new XmlBuilder(xml, DocumentType.XML, true, core);
		builder.header("soap", "Envelope").addNamespace("xsd", "http://www.w3.org/2001/XMLSchema")
				.addNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/")
				.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance").addNamespace("tns", namespace)
				.closeHeader();

		// Other header authentication modes leave out the soap:Header element entirely.
		if (operation.getPublishedService().getHeaderAuthentication() == ModelHeaderAuthentication.USERNAMEPASSWORD) {
			builder.open("soap", "Header").open("tns:authentication").open("username").writeText(authenticationUsername)
					.close().open("password").writeText(authenticationPassword).close().close().close();
		}

		builder.open("soap", "Body").open("tns", operation.getName());
		buildSoapRequestInputParamers(builder, operation);

		// Closes the operation element, then soap:Body, then the envelope.
		builder.close().close().close();

		return encodeHTML(xml.toString());

	}

	/**
	 * Walks the microflow's input parameters in the order of the map core returns. Each parameter
	 * is found in the model under the key "microflow.parameter"; for example, microflow "M.Flow"
	 * with parameter "Order" gives "M.Flow.Order".
	 */
	private void buildSoapRequestInputParamers(XmlBuilder builder, ModelPublishedOperation operation) {
		String microflow = operation.getMicroflow();

		for (Entry<String, IDataType> input : core.getInputParameters(microflow).entrySet()) {
			String pname = input.getKey();
			IDataType ptype = input.getValue();
			ModelPublishedParameter parameter = operation.getParametersByMicroflowName().get(microflow + "." + pname);
			builder.open(parameter.getElementName());
			// A list parameter gets three identical object elements, each holding the same
			// members.
			if (ptype.isList()) {
				// Write subelements at least twice
				builder.open(parameter.getObjectElementName());
				buildDataMembers(builder, ptype, parameter.getMembers());
				builder.close();

				builder.open(parameter.getObjectElementName());
				buildDataMembers(builder, ptype, parameter.getMembers());
				builder.close();

				builder.open(parameter.getObjectElementName());
				buildDataMembers(builder, ptype, parameter.getMembers());
				builder.close();

			} else {
				// A single object puts its members straight inside the parameter element; a
				// primitive gets one placeholder value.
				if (ptype.isDravivoObject()) {
					buildDataMembers(builder, ptype, parameter.getMembers());
				} else {
					builder.writeText(getPrimitiveExampleValue(ptype));
				}
			}
			builder.close();
		}
	}

	public void writeSoapResponse(Writer writer, ModelPublishedOperation operation, String namespace)
			throws IOException {
		writer.write("<p><i>Example SOAP response:</i></p>");
		writer.write("<pre>");
		writer.write(buildSoapResponseXML(operation, namespace));
		writer.write("</pre>");
	}

	public String buildSoapResponseXML(ModelPublishedOperation operation, String namespace) {
		StringBuilder xml = new StringBuilder();

		XmlBuilder builder = new XmlBuilder(xml, DocumentType.XML, true, core);
		// Unlike the request, the envelope is opened by its prefixed name, and the namespaces are
		// declared on that element.
		builder.open("soap:Envelope").addNamespace("xsd", "http://www.w3.org/2001/XMLSchema")
				.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance")
				.addNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/").addNamespace("tns", namespace);

		builder.open("soap:Body");
		builder.open("tns:" + operation.getName() + "Response");
		buildSoapReponseReturnValue(builder, operation);

		// These three closes end the response element, soap:Body and the envelope, in that order.
		builder.close();
		builder.close();

		builder.close();

		return encodeHTML(xml.toString());
	}

	private void buildSoapReponseReturnValue(XmlBuilder builder, ModelPublishedOperation operation) {
		IDataType returnType = core.getReturnType(operation.getMicroflow());
		// When the return type is Nothing, the response element stays empty.
		if (returnType.getType() == DataTypeEnum.Nothing) {
			return;
		}

		// A list return gives three sibling return elements directly inside the response element,
		// with no wrapper; a single value gives one.
		if (returnType.isList()) {
			// Write subelements at least twice
			builder.open(operation.getReturnElementName());
			buildDataMembers(builder, returnType, operation.getReturnMembers());
			builder.close();

			builder.open(operation.getReturnElementName());
			buildDataMembers(builder, returnType, operation.getReturnMembers());
			builder.close();

			builder.open(operation.getReturnElementName());
			buildDataMembers(builder, returnType, operation.getReturnMembers());
			builder.close();

		} else {
			builder.open(operation.getReturnElementName());
			if (returnType.isDravivoObject()) {
				buildDataMembers(builder, returnType, operation.getReturnMembers());
			} else {
				builder.writeText(getPrimitiveExampleValue(returnType));
			}
			builder.close();
		}
	}

	/**
	 * Attributes get a placeholder of their own type, resolved from the object type and the
	 * attribute name taken from the member's path. For a non-object type, the given type itself is
	 * used. Associations recurse through buildDataAssociation, so nesting depth follows the
	 * model's member tree.
	 */
	private void buildDataMembers(XmlBuilder builder, IDataType datatType, List<ModelDataMember> members) {
		for (ModelDataMember member : members) {
			builder.open(member.getElementName());
			if (member instanceof ModelDataAttribute) {
				ModelDataAttribute attr = (ModelDataAttribute) member;
				IDataType attrType = null;
				if (datatType.isDravivoObject()) {
					String attributeName = Paths.getAttributeName(attr.getAttribute());
					attrType = core.createDataType(datatType.getObjectType(), attributeName);
				} else {
					attrType = datatType;
				}
				builder.writeText(getPrimitiveExampleValue(attrType));

			} else if (member instanceof ModelDataAssociation) {
				ModelDataAssociation assoc = (ModelDataAssociation) member;
				IMetaAssociation assocInfo = core.getMetaAssociation(assoc.getAssociation());
				// A reference set is written three times; any other association is written once.
				if (assocInfo.getType() == AssociationType.REFERENCESET) {
					// Write subelements at least twice

					buildDataAssociation(builder, datatType, assoc, assocInfo);
					buildDataAssociation(builder, datatType, assoc, assocInfo);
					buildDataAssociation(builder, datatType, assoc, assocInfo);
				} else {
					buildDataAssociation(builder, datatType, assoc, assocInfo);
				}
			}
			builder.close();
		}
	}

	/**
	 * Chooses which end's entity to describe. When core.isSubClassOf holds for the association's
	 * parent and the current object's meta object, the child entity is used; otherwise the parent
	 * entity is used. The recursion continues with that entity's data type and the association's
	 * child members.
	 */
	private void buildDataAssociation(XmlBuilder builder, IDataType datatType, ModelDataAssociation assoc,
			IMetaAssociation assocInfo) {
		builder.open(assoc.getObjectElementName());
		IDataType childType = null;
		String childTypeName;
		if (core.isSubClassOf(assocInfo.getParent(), core.getMetaObject(datatType.getObjectType()))) {
			childTypeName = assocInfo.getChild().getName();
		} else {
			childTypeName = assocInfo.getParent().getName();
		}
		childType = core.createDataType(childTypeName);
		buildDataMembers(builder, childType, assoc.getChildMembers());
		builder.close();
	}

	private String encodeHTML(String s) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Escapes only non-ASCII characters, quotes and angle brackets as numeric entities;
			// ampersands and apostrophes are kept as they are, e.g. 'é' becomes "&#233;".
			if (c > 127 || c == '"' || c == '<' || c == '>') {
				// Example: the tag "<a>" becomes "&#60;a&#62;".
				out.append("&#" + (int) c + ";");
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Types without a case, such as Nothing, fall through to the default and give an empty string.
	 */
	private String getPrimitiveExampleValue(IDataType ptype) {
		String value = "";

		switch (ptype.getType()) {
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
			// Uses the current time formatted in UTC, so the example changes each time the page is
			// rendered.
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
		default:
			break;

		}
		return value;
	}
}
