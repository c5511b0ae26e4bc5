/*
 * Serializes the return value of a microflow as a SOAP envelope onto the response writer.
 * writeMicroflowResult opens the envelope and body. writeResult then picks a branch from the
 * microflow's return type: a list of objects, a list of primitives, a single object or a single
 * primitive, and nothing for a return type that is nothing. writeObject walks the mapped child
 * members, sending attributes to writePrimitive or writeFileContents and associations to
 * writeAssociation, which calls writeObject again for the related objects. A null value that is
 * neither optional nor nillable raises CannotBeNullException, which callers turn into a
 * WebserviceException with fault code "Server".
 */
package com.dravivo.integration.webservices.publish.handling;

import com.dravivo.core.CoreException;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.internal.InternalIntegration;
import com.dravivo.integration.model.integration.ModelDataAssociation;
import com.dravivo.integration.model.integration.ModelDataAttribute;
import com.dravivo.integration.model.integration.ModelDataMember;
import com.dravivo.integration.model.integration.ModelPublishedOperation;
import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType;
import com.dravivo.integration.util.DateFormatUtil;
import com.dravivo.integration.util.InputStreamUtil;
import com.dravivo.integration.util.StringUtil;
import com.dravivo.integration.xml.XMLStreamWriterWrapper;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.util.paths.Paths;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes the result of a microflow operation to the response stream
 */
public class ResultWriter {
	/**
	 * Taken once from the response in the constructor; every write in this class goes to this
	 * writer.
	 */
	private final Writer writer;
	private final ILogNode logger;
	private final InternalIntegration integration;

	public ResultWriter(InternalIntegration integration,
						IMxRuntimeResponse response) throws IOException {
		this.integration = integration;
		this.writer = response.getWriter();
		this.logger = integration.core().getLogger(IntegrationConstants.WebServicesLogNodeName());
	}

	public void writeMicroflowResult(IContext context, Object result,
									 ModelPublishedOperation operation, String tns)
		throws WebserviceException 
	{
		String messageID = operation.getName();
		// XML debug output through the wrapper is switched on only when trace logging is enabled
		// on the web services log node.
		boolean shouldDebugXml = logger.isTraceEnabled();

		// Try-with-resources closes the wrapper even when writing fails; the closing elements are
		// written only on the success path.
		try (XMLStreamWriterWrapper xmlWriter = new XMLStreamWriterWrapper(shouldDebugXml, logger, messageID, writer)) {
			xmlWriter.writeStartDocument();
			xmlWriter.writeStartElement("soap:Envelope");
			xmlWriter.writeNamespace("xsd",
					"http://www.w3.org/2001/XMLSchema");
			xmlWriter.writeNamespace("xsi",
					"http://www.w3.org/2001/XMLSchema-instance");
			xmlWriter.writeNamespace("soap",
					"http://schemas.xmlsoap.org/soap/envelope/");
			// The tns prefix bound here is the one writeResult uses for the "<operation>Response"
			// element.
			xmlWriter.writeNamespace("tns", tns);
			xmlWriter.writeStartElement("soap:Body");

			writeResult(xmlWriter, context, result, operation);

			// Closes soap:Body first, then soap:Envelope, matching the order in which they were
			// opened.
			xmlWriter.writeEndElement();
			xmlWriter.writeEndElement();
			xmlWriter.writeEndDocument();
		} catch (XMLStreamException e) {
			throw new WebserviceException ("Server", String.format(
					"Error writing xml to stream for operation '%s'",
					messageID), e);
		} catch (FactoryConfigurationError e) {
			throw new WebserviceException (
					"Server", "Trouble creating xmlstream factory", e); 
		}
	}

	private void writeResult(XMLStreamWriterWrapper xml, IContext context, Object result,
							 ModelPublishedOperation pOperation)
		throws WebserviceException, XMLStreamException {
		String returnElementName = pOperation.getReturnElementName();
		IDataType returnTypeInfo = integration.core().getReturnType(
				pOperation.getMicroflow());
		List<ModelDataMember> pChildMembers = pOperation.getDataEntity().getChildMembers();
		try {
			xml.writeStartElement(String.format("tns:%sResponse",
						pOperation.getName()));
			// A null result for a list type skips this branch. For an object type it reaches
			// writeObject with null and writes nothing. For a primitive type it reaches
			// writePrimitive, where the optional and nillable flags decide the output.
			if (returnTypeInfo.isList() && result != null) {
				if (returnTypeInfo.isDravivoObject()) {
					for (IDravivoObject object : ((List<IDravivoObject>) result)) {
						writeObject(xml, context, object, pChildMembers, returnElementName, 
								returnTypeInfo.getObjectType(), pOperation.getName());
					}
				} else {
					for (Object singleResult : (List<?>) result) {
						// Don't write object since it consists of a single primitive value
						writePrimitive(xml, returnElementName, singleResult,
								pOperation.getReturnTypeIsOptional(), pOperation.getReturnTypeIsNillable());
					}
				}
			} else if (returnTypeInfo.isDravivoObject()) {
				writeObject(xml, context, (IDravivoObject) result,
						pChildMembers, returnElementName, 
						returnTypeInfo.getObjectType(),
						pOperation.getName());
			} else if (!returnTypeInfo.isNothing()) {
				// Don't write object since it consists of a single primitive value
				writePrimitive(xml, returnElementName, result,
						pOperation.getReturnTypeIsOptional(), pOperation.getReturnTypeIsNillable());
			}
			xml.writeEndElement();
		} catch(CannotBeNullException ex) {
			throw new WebserviceException("Server", String.format(
					"Unexpected null result for element %s", 
					returnElementName), ex);
		}
	}

	private void writeObject(XMLStreamWriterWrapper xml, IContext context, 
							 IDravivoObject object, List<ModelDataMember> childMembers, 
							 String elementName, String ownerEntityName, String operationName) 
		throws WebserviceException, XMLStreamException {
		// A null object writes no element at all, whatever the optional or nillable settings of
		// the member that refers to it.
		if (object == null) {
			return;
		}

		xml.writeStartElement(elementName);

		for (ModelDataMember member : childMembers) {
			if (member instanceof ModelDataAttribute) {
				writeAttribute(xml, context, object, ownerEntityName, (ModelDataAttribute) member, operationName);
			} else if (member instanceof ModelDataAssociation) {
				writeAssociation(xml, context, object, (ModelDataAssociation) member, operationName);
			}
		}

		xml.writeEndElement();
	}

	private void writeAttribute(XMLStreamWriterWrapper xml, IContext context,
								IDravivoObject object, String ownerEntityName,
								ModelDataAttribute attr, String operationName)
		throws WebserviceException {
		String attributeName = com.dravivo.util.paths.Paths.getAttributeName(attr
				.getAttribute());

		// For an entity that is a System.FileDocument or a subclass of it, "Contents" is not read
		// as a member value. The stored file is streamed as base64 instead.
		if (integration.core().isSubClassOf("System.FileDocument",
					ownerEntityName) && "Contents".equals(attributeName)) {
			try {
				writeFileContents(xml, context, object, attr.getIsOptional(), attr.getIsNillable());
			} catch (CannotBeNullException ex) {
				// throwException always throws, so nothing runs after it.
				throwException(object, attr, operationName);
			}
		} else {
			Object value = object.getMember(context, attributeName)
				.getValue(context);
			try {
				writePrimitive(xml, attr.getElementName(), value, attr.getIsOptional(), attr.getIsNillable());
			} catch (CannotBeNullException ex) {
				throwException(object, attr, operationName);
			}
		}
	}

	private void throwException(IDravivoObject object, ModelDataAttribute attr, String operationName) 
		throws WebserviceException {
		String msg = String.format("Attribute '%s' is neither optional nor nillable "
				+ "but mapped value '%s.%s' is null for operation '%s'",
				attr.getElementName(), object.getType(),
				attr.getAttribute(), operationName);
		throw new WebserviceException("Server", msg);
	}

	private void writeAssociation(XMLStreamWriterWrapper xml, IContext context,
			IDravivoObject object, ModelDataAssociation pMember, String operationName)
		throws WebserviceException, XMLStreamException {

		String associationName = pMember.getAssociation();
		try {
			// If the association is a member of this object, its value (an identifier or a list of
			// identifiers) is read directly. Otherwise the related objects are fetched by path
			// from the other side.
			if (object.getMembers(context).containsKey(associationName)) {
				Object value = object.getValue(context, associationName);
				IDravivoObjectMember member = object.getMember(context, associationName);
				if (value != null) {
					// For a single reference the identifier is resolved to an object and written
					// inside the association's wrapper element, using the reference's target type
					// as owner entity.
					if (value  instanceof IDravivoIdentifier) {
						IDravivoIdentifier id = (IDravivoIdentifier) value;
						DravivoObjectReference reference = (DravivoObjectReference) member;

						xml.writeStartElement(pMember.getElementName());
						writeObject(xml, context,
								integration.core().retrieveId(context, id),
								pMember.getChildMembers(),
								pMember.getObjectElementName(),
								reference.referenceType(),
								operationName);
						xml.writeEndElement();
					} else if (value instanceof List<?>) {
						DravivoObjectReferenceSet referenceSet = (DravivoObjectReferenceSet) member;
						List<IDravivoIdentifier> ids = (List<IDravivoIdentifier>) value;
						// An empty reference set writes no wrapper element, the same as a null
						// value.
						if (ids.size() > 0) {
							xml.writeStartElement(pMember.getElementName());
							List<IDravivoObject> instances = integration.core().retrieveIdList(context, ids);
			
							for (IDravivoObject instance : instances) {
								writeObject(xml, context, instance,
										pMember.getChildMembers(),
										pMember.getObjectElementName(),
										referenceSet.referenceType(), operationName);
							}
							xml.writeEndElement();
						}
					}
				}
			} else {
				// On this path the association's parent entity is passed as the owner entity name
				// for each retrieved object.
				IMetaAssociation association = integration.core().getMetaAssociation(associationName);
				List<IDravivoObject> objects = integration.core().retrieveByPath(context, object, associationName);
				if (objects.size() > 0) {
					xml.writeStartElement(pMember.getElementName());
					for (IDravivoObject instance : objects) {
						writeObject(xml, context, instance,
								pMember.getChildMembers(),
								pMember.getObjectElementName(),
								association.getParent().getName(), operationName);
					}
					xml.writeEndElement();
				}
			}
		} catch (CoreException e) {
			throw new WebserviceException(
					"Server", 
					"Error while retrieving associated objects for constructing the result", e);
		}
	}

	/**
	 * Optional is checked before nillable. A null value for an optional member writes nothing, a
	 * null nillable member writes an empty element with xsi:nil="true", and any other null throws.
	 * A non-null value is written as text.
	 */
	void writePrimitive(XMLStreamWriterWrapper xml, String elementName, Object value, boolean isOptional, boolean isNillable)
		throws CannotBeNullException
	{
		if (value == null)
		{
			if (isOptional)
			{
				return;
			}
			else
			{
				if (isNillable)
				{
					xml.writeStartElement(elementName);
					xml.writeAttribute("http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
					xml.writeEndElement();
				}
				else
				{
					throw new CannotBeNullException();
				}
			}
		}
		else
		{
			xml.writeStartElement(elementName);
			// Dates are formatted with the DATETIME date format, and numbers with the
			// integration's rounding mode.
			String stringValue = StringUtil.parseValueToString(DateFormatUtil.retrieveDateFormat(ModelXmlPrimitiveType.DATETIME), value, -1, -1, integration.getRoundingMode());
			// Only String values go through CDATA; other values are written as escaped characters.
			if (value instanceof String)
			{
				writeStringWithCdata(xml, stringValue);
			}
			else
			{
				xml.writeCharacters(stringValue);
			}
			xml.writeEndElement();
		}
	}

	private void writeStringWithCdata(XMLStreamWriterWrapper xml, String value)
	{
		// Without a "]]>" the whole value fits in a single CDATA section.
		if (!value.contains("]]>"))
		{
			xml.writeCData(value);
		}
		else
		{
			// Each "]]>" is cut between "]]" and ">" so it never appears inside a CDATA section:
			// "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>", which a parser reads back as
			// "a]]>b". The limit -1 keeps trailing empty strings, so each trailing "]]>" is
			// split too.
			String[] modifiedSplit = value.split("]]>", -1);
			String cDataWithinCData = StringUtils.join(modifiedSplit, "]]]]><![CDATA[>");
			// Each section between the inserted markers is written through writeCData on its own,
			// so no section holds a close marker.
			for (String section : StringUtils.splitByWholeSeparatorPreserveAllTokens(cDataWithinCData, "]]><![CDATA["))
			{
				// For "a]]>b", the joined text "a]]]]><![CDATA[>b" splits into "a]]" and ">b", and
				// each one becomes its own CDATA section.
				xml.writeCData(section);
			}
		}
	}
	/**
	 * A FileDocument whose HasContents is false is handled like a null value, with the same
	 * optional, nillable and exception rules as writePrimitive.
	 */
	private void writeFileContents(XMLStreamWriterWrapper xml, IContext context,
			IDravivoObject object, boolean isOptional, boolean isNillable) 
		throws WebserviceException, CannotBeNullException {
		try {
			if (!(Boolean) object.getValue(context, "HasContents")) {
				if (isOptional) {
					return;
				} else if (isNillable) {
					xml.writeStartElement("Contents");
					xml.writeAttribute("http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
					xml.writeEndElement();
				} else {
					throw new CannotBeNullException();
				}
			} else {
				xml.writeStartElement("Contents");
				// The stream is closed by try-with-resources. The base64 text is written piece by
				// piece as the iterator yields it.
				try (InputStream stream = integration.core()
						.getFileDocumentContent(context, object)){
					Iterator<String> it = InputStreamUtil.getBase64Iterator(stream);
					while (it.hasNext()) {
						xml.writeCharacters(it.next());
					}
				}
				xml.writeEndElement();
			}
		} catch (IOException ex) {
			// Covers IOException from reading the file content or from closing the stream.
			throw new WebserviceException ("Server", 
					"Error reading binary data from FileDocument", ex);
		}
	}
}
