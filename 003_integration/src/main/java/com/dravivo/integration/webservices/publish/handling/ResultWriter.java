/*
 * Streams the result of a published operation's microflow back as a SOAP XML response.
 * writeMicroflowResult opens the envelope and body, and writeResult wraps the value in an
 * "<operation>Response" element. writeObject then walks the configured member list for each
 * object, recursing through writeAssociation into associated objects, while writePrimitive emits
 * the leaf elements. Strings are written as CDATA sections and file document contents as Base64 in
 * fixed-size chunks. Every write goes to the output stream taken from the response in the
 * constructor.
 */
package com.dravivo.integration.webservices.publish.handling;

import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.core.objectmanagement.member.DravivoString;
import com.dravivo.core.util.DataType;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.model.webservices.ModelDataAssociation;
import com.dravivo.integration.model.webservices.ModelDataAttribute;
import com.dravivo.integration.model.webservices.ModelDataMember;
import com.dravivo.integration.model.webservices.ModelPublishedOperation;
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
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.util.base64.Base64Utils;
import org.apache.commons.lang3.StringUtils;

public class ResultWriter {

	private final OutputStream out;
	private final LocalComponent component;
	private final ILogNode logger;

	/**
	 * The output stream is fetched once here, and any IOException from the response propagates to
	 * the caller.
	 */
	public ResultWriter(LocalComponent component, IMxRuntimeResponse response) throws IOException {
		this.component = component;
		this.out = response.getOutputStream();
		this.logger = component.core().getLogger(IntegrationConstants.WebServicesLogNodeName());
	}

	public void writeMicroflowResult(IContext context, Object returnValue, ModelPublishedOperation operation, String namespace) throws WebserviceException {
		String operationName = operation.getName();

		// The indent flag passed to the wrapper follows the trace level of the web services log
		// node, so the layout of the output depends on logging configuration.
		boolean indent = logger.isTraceEnabled();

		// try-with-resources closes the wrapper even when writing fails part way through the
		// document.
		try (XMLStreamWriterWrapper writer = new XMLStreamWriterWrapper(indent, logger, operationName, XMLOutputFactory.newInstance().createXMLStreamWriter(out))) {
			writer.writeStartDocument();
			writer.writeStartElement("soap:Envelope");
			writer.writeNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
			writer.writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			writer.writeNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/");
			// Binding "tns" to the service namespace is what makes the "tns:" element names
			// written by writeResult resolve.
			writer.writeNamespace("tns", namespace);
			writer.writeStartElement("soap:Body");

			// The microflow's declared return type decides list, object or primitive writing, not
			// the runtime class of returnValue.
			writeResult(writer,
				context,
				returnValue,
				operationName,
				operation.getReturnElementName(),
				component.core().getReturnType(operation.getMicroflow()),
				operation.getReturnMembers()
			);

			// Closes soap:Body and then soap:Envelope, the reverse of the order in which they were
			// opened.
			writer.writeEndElement();
			writer.writeEndElement();
			writer.writeEndDocument();
		} catch (XMLStreamException e) {
			throw new WebserviceException("Server", String.format("Error writing xml to stream for operation '%s'", operationName), e);
		} catch (FactoryConfigurationError e) {
			// FactoryConfigurationError is an Error rather than an exception, so it needs its own
			// catch to become a Server fault.
			throw new WebserviceException("Server", "Trouble creating xmlstream factory", e);
		}
	}

	/**
	 * The response element is always written, so a null result gives an empty element. Example:
	 * operation "GetItems" returning two objects gives <tns:GetItemsResponse> holding two
	 * localName elements.
	 */
	private void writeResult(XMLStreamWriterWrapper writer, IContext context, Object returnValue, String operation, String localName, IDataType type, List<ModelDataMember> members) throws WebserviceException, XMLStreamException {
		writer.writeStartElement("tns:" + operation + "Response");

		// A null list falls through to the else branch, where writeObject and writePrimitive both
		// write nothing for null, leaving the response element empty.
		if (type.isList() && returnValue != null) {
			if (type.isDravivoObject()) {
				@SuppressWarnings("unchecked")
				List<IDravivoObject> dravivoObjects = (List<IDravivoObject>) returnValue;
				for (IDravivoObject dravivoObject : dravivoObjects) {
					writeObject(writer, context, dravivoObject, members, localName, type.getObjectType());
				}
			} else {
				@SuppressWarnings("unchecked")
				List<Object> simpleList = (List<Object>) returnValue;
				// Null entries in a primitive list are skipped by writePrimitive rather than
				// written as empty elements.
				for (Object simpleValue : simpleList) {
					writePrimitive(writer, localName, simpleValue);
				}
			}
		} else {
			if (type.isDravivoObject()) {
				writeObject(writer, context, (IDravivoObject) returnValue, members, localName, type.getObjectType());
			} else {
				writePrimitive(writer, localName, returnValue);
			}
		}

		writer.writeEndElement();
	}

	/**
	 * A null object produces no element at all, not even an empty one. Members are written in list
	 * order, and a member that is neither an attribute nor an association is ignored.
	 */
	private void writeObject(XMLStreamWriterWrapper writer, IContext context, IDravivoObject dravivoObject, List<ModelDataMember> members, String localName, String entityName) throws WebserviceException, XMLStreamException {
		if (null == dravivoObject) {
			return;
		}

		writer.writeStartElement(localName);

		for (ModelDataMember member : members) {
			if (member instanceof ModelDataAttribute) {
				ModelDataAttribute attribute = (ModelDataAttribute) member;
				writeAttribute(writer, context, dravivoObject, entityName, attribute);
			} else if (member instanceof ModelDataAssociation) {
				ModelDataAssociation association = (ModelDataAssociation) member;
				writeAssociation(writer, context, dravivoObject, association);
			}
		}

		writer.writeEndElement();
	}

	@SuppressWarnings("unchecked")
	private void writeAttribute(XMLStreamWriterWrapper writer, IContext context, IDravivoObject dravivoObject, String entityName, ModelDataAttribute attribute) throws WebserviceException {
		String attributeName = Paths.getAttributeName(attribute.getAttribute());
		if (component.core().isSubClassOf("System.FileDocument", entityName) && "Contents".equals(attributeName)) {
			// Special case for the 'contents' of a FileDocument. Always encode Base64
			boolean hasContents = (Boolean) dravivoObject.getValue(context, "HasContents");

			//if member "contents" in mendixobject contains no filedocument _contents_ yet we have to check if the xml attibute is not optional
			if (!hasContents && !attribute.getIsOptional()) {
				throw new WebserviceException("Server", "Attribute '" + attribute.getElementName() + "' is not optional but mapped value '" + dravivoObject.getType() + "." + attribute.getAttribute() + "' is null");
			} else if (hasContents) {
				writeFileContents(writer, context, dravivoObject);
			}
		} else {
			// String members are exempt from the null check on required elements.
			IDravivoObjectMember<Object> objectValue = dravivoObject.getMember(context, attributeName);
			boolean nullValueNotAllowed = !(objectValue instanceof DravivoString) && !attribute.getIsOptional();

			Object value = objectValue.getValue(context);
			if (value == null && nullValueNotAllowed) {
				throw new WebserviceException("Server", "Attribute '" + attribute.getElementName() + "' is not optional but mapped value '" + dravivoObject.getType() + "." + attribute.getAttribute() + "' is null");
			} else if (value == null && objectValue instanceof DravivoString && !attribute.getIsOptional()) {
				value = "";
			}

			writePrimitive(writer, attribute.getElementName(), value);
		}
	}

	/**
	 * Reads the association from the object when it is among its loaded members; otherwise the
	 * associated objects are fetched by path.
	 */
	private void writeAssociation(XMLStreamWriterWrapper writer, IContext context, IDravivoObject dravivoObject, ModelDataAssociation association) throws WebserviceException, XMLStreamException {
		String associationName = association.getAssociation();
		try {
			if (dravivoObject.getMembers(context).containsKey(associationName)) {
				// Association is loaded
				Object associationValue = dravivoObject.getValue(context, associationName);
				IDravivoObjectMember<Object> associationMember = dravivoObject.getMember(context, associationName);
				if (associationValue != null) {
					// For a single reference the wrapper element is always written, and it stays
					// empty if retrieveId returns null, because writeObject skips null.
					if (associationValue instanceof IDravivoIdentifier) {

						IDravivoIdentifier id = (IDravivoIdentifier) associationValue;
						DravivoObjectReference refMember = (DravivoObjectReference) associationMember;

						writer.writeStartElement(association.getElementName());
						IDravivoObject mxObj = component.core().retrieveId(context, id);
						writeObject(writer, context, mxObj, association.getChildMembers(), association.getObjectElementName(), refMember.referenceType());
						writer.writeEndElement();
					} else if (associationValue instanceof List) {
						DravivoObjectReferenceSet refListMember = (DravivoObjectReferenceSet) associationMember;
						@SuppressWarnings("unchecked")
						List<IDravivoIdentifier> ids = (List<IDravivoIdentifier>) associationValue;
						// An empty reference set writes no wrapper element at all.
						if (ids.size() > 0) {
							writer.writeStartElement(association.getElementName());
							List<IDravivoObject> objects = component.core().retrieveIdList(context, ids);
							for (IDravivoObject object : objects) {
								writeObject(writer, context, object, association.getChildMembers(), association.getObjectElementName(), refListMember.referenceType());
							}
							writer.writeEndElement();
						}
					}
				}
			} else {
				// On the retrieval path the association's parent entity name is passed as the
				// entity type of every retrieved object.
				IMetaAssociation metaAssociation = component.core().getMetaAssociation(associationName);
				List<IDravivoObject> objects = component.core().retrieveByPath(context, dravivoObject, associationName);
				if (objects.size() > 0) {
					writer.writeStartElement(association.getElementName());
					for (IDravivoObject object : objects) {
						writeObject(writer, context, object, association.getChildMembers(), association.getObjectElementName(), metaAssociation.getParent().getName());
					}
					writer.writeEndElement();
				}
			}

		} catch (CoreException e) {
			// A CoreException from any retrieval is turned into a Server fault, which stops the
			// whole response.
			throw new WebserviceException("Server", "Error while retrieving associated objects for constructing the result", e);
		}
	}

	/**
	 * Null values write nothing. Dates are formatted in UTC with milliseconds, following the
	 * pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z'. Other values use toString, so Integer 42 is written as
	 * "42".
	 */
	private void writePrimitive(XMLStreamWriterWrapper writer, String localName, Object value) {
		if (value != null) {
			writer.writeStartElement(localName);
			String data = value.toString();
			if (value instanceof String) {
				writeStringWithCdata(writer, data);
			} else if (value instanceof Date) {
				data = DataType.convertDate((Date) value, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC");
				writer.writeCharacters(data);
			} else {
				writer.writeCharacters(data);
			}
			writer.writeEndElement();
		}
	}

	private void writeStringWithCdata(XMLStreamWriterWrapper writer, String data) {
		if (data.contains("]]>")) {
			// The text is split after the "]]" of each "]]>" and every fragment is written as its
			// own CDATA section. Example: "a]]>b" is written as the sections "a]]" and ">b".
			int start = 0;
			int idx;
			while ((idx = data.indexOf("]]>", start)) != -1) {
				// Cutting at idx + 2 leaves "]]" in the current section and starts the next with
				// ">", so no section contains the terminator. Example: "x]]>y]]>z" gives "x]]",
				// ">y]]" and ">z".
				writer.writeCData(data.substring(start, idx + 2));
				start = idx + 2;
			}
			writer.writeCData(data.substring(start));
		} else {
			writer.writeCData(data);
		}
	}

	/**
	 * The element name is always "Contents", whatever the attribute's configured element name. If
	 * an exception occurs the element is left unclosed.
	 */
	private void writeFileContents(XMLStreamWriterWrapper writer, IContext context, IDravivoObject dravivoObject) throws WebserviceException {
		try {
			writer.writeStartElement("Contents");
			InputStream is = component.core().getFileDocumentContent(context, dravivoObject);
			// Read/Write multiples of 3 so that the base64 uses up all three bytes
			int bufferSize = 3 * 400;
			byte[] buffer = new byte[bufferSize];
			try {
				int read = 0;
				int n;
				// Reading at offset read into the remaining space means short reads keep filling
				// the same buffer, and a chunk is only encoded once the buffer is full.
				while ((n = is.read(buffer, read, bufferSize - read)) != -1) {
					read += n;
					if (read == bufferSize) {
						// Stream characters to output
						writer.writeCharacters(Base64Utils.encode(buffer, 0, read));
						read = 0;
					}
				}
				if (read > 0) {
					writer.writeCharacters(Base64Utils.encode(buffer, 0, read));
				}
			} finally {
				// The stream is closed even when encoding or writing throws.
				is.close();
			}
			writer.writeEndElement();
		} catch (IOException e) {
			throw new WebserviceException("Server", "Error reading binary data from FileDocument", e);
		}
	}
}
