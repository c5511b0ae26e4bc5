/*
 * Serializes the result of a published microflow operation into a SOAP envelope written straight
 * to the HTTP response stream. writeMicroflowResult opens the envelope and body, and writeResult
 * picks a path from the microflow's declared return type. writeObject walks the operation's member
 * mapping, sending attributes to writePrimitive or writeFileContents and associations back into
 * writeObject for each associated object, so nested mappings are written recursively. A required
 * value that is null surfaces as CannotBeNullException and is turned into a Server fault. The
 * output stream is taken once in the constructor and shared by every write.
 */
package com.dravivo.integration.webservices.publish.handling;

import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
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
import java.util.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.util.base64.Base64Utils;
import org.apache.commons.lang3.StringUtils;

public class ResultWriter {
	private final LocalComponent component;
	private final OutputStream out;
	private final ILogNode logger;

	/**
	 * The response's output stream is fetched here, so the response must be able to hand out its
	 * stream when the writer is built.
	 */
	public ResultWriter(LocalComponent component, IMxRuntimeResponse response) throws IOException {
		this.component = component;
		out = response.getOutputStream();
		logger = component.core().getLogger(IntegrationConstants.WebServicesLogNodeName());
	}

	public void writeMicroflowResult(IContext context, Object o, ModelPublishedOperation operation, String namespace) throws WebserviceException {
		String operationName = operation.getName();
		boolean trace = logger.isTraceEnabled();
		// The wrapper gets the trace flag, logger and operation name along with the StAX writer
		// over the shared stream, and try-with-resources closes it whether writing succeeds or
		// throws.
		try (XMLStreamWriterWrapper writer =
						new XMLStreamWriterWrapper(trace, logger, operationName,
							XMLOutputFactory.newInstance().createXMLStreamWriter(out))) {

			writer.writeStartDocument();
			writer.writeStartElement("soap:Envelope");
			// Binding the prefixes on the envelope lets the soap and tns prefixes used below, and
			// the XML Schema instance namespace used for nil attributes, resolve everywhere inside
			// it.
			writer.writeNamespace("xsd",  "http://www.w3.org/2001/XMLSchema");
			writer.writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			writer.writeNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/");
			writer.writeNamespace("tns", namespace);
			writer.writeStartElement("soap:Body");

			writeResult(writer, context, o, operation);

			writer.writeEndElement();
			writer.writeEndElement();
			writer.writeEndDocument();
		} catch (XMLStreamException exception) {
			throw new WebserviceException("Server", String.format("Error writing xml to stream for operation '%s'", operationName), exception);
		} catch (FactoryConfigurationError exception) {
			throw new WebserviceException("Server", "Trouble creating xmlstream factory", exception);
		}
	}

	/**
	 * Branches on the microflow's declared return type, not on the runtime value: a list writes
	 * one return element per item, a single object or primitive writes one element, and a Nothing
	 * return leaves the response element empty. A null list falls through to the single-value
	 * branches, so a null object list writes nothing and a null primitive list goes through the
	 * optional and nillable rules.
	 */
	private void writeResult(XMLStreamWriterWrapper writer, IContext context, Object o, ModelPublishedOperation operation) throws WebserviceException, XMLStreamException {
		String returnElementName = operation.getReturnElementName();
		IDataType dataType = component.core().getReturnType(operation.getMicroflow());
		List<ModelDataMember> members = operation.getReturnMembers();

		try {
			// The wrapper is the operation name plus Response in the tns namespace, for example
			// tns:GetOrdersResponse for an operation named GetOrders.
			writer.writeStartElement(String.format("tns:%sResponse", operation.getName()));
			if (dataType.isList() && o != null) {
				if (dataType.isDravivoObject()) {
					for (IDravivoObject obj : (List<IDravivoObject>) o) {
						writeObject(writer, context, obj, members, returnElementName, dataType.getObjectType(), operation.getName());
					}
				} else {
					for (Object object : (List<Object>) o) {
						writePrimitive(writer, returnElementName, object, operation.getReturnTypeIsOptional(), operation.getReturnTypeIsNillable());
					}
				}
			} else if (dataType.isDravivoObject())
				writeObject(writer, context, (IDravivoObject) o, members, returnElementName, dataType.getObjectType(), operation.getName());
			else if (!dataType.isNothing())
				writePrimitive(writer, returnElementName, o, operation.getReturnTypeIsOptional(), operation.getReturnTypeIsNillable());
			writer.writeEndElement();
		} catch (CannotBeNullException e) {
			// Only a null top-level primitive reaches here; attribute nulls are caught inside
			// writeAttribute and reported with a more specific message.
			throw new WebserviceException("Server", String.format("Unexpected null result for element %s", returnElementName), e);
		}
	}

	/**
	 * A null object writes nothing, not even an empty element, so a missing result or an
	 * unresolved reference leaves no trace in the output. Members are written in mapping order,
	 * and members that are neither attributes nor associations are skipped.
	 */
	private void writeObject(XMLStreamWriterWrapper writer, IContext context, IDravivoObject object, List<ModelDataMember> members, String elementName, String type, String operationName) throws WebserviceException, XMLStreamException {
		if (object == null)
			return;
		writer.writeStartElement(elementName);
		for (ModelDataMember member : members) {
			if (member instanceof ModelDataAttribute)
				writeAttribute(writer, context, object, type, (ModelDataAttribute) member, operationName);
			else if (member instanceof ModelDataAssociation)
				writeAssociation(writer, context, object, (ModelDataAssociation) member, operationName);
		}
		writer.writeEndElement();
	}

	private void writeAttribute(XMLStreamWriterWrapper writer, IContext context, IDravivoObject object, String type, ModelDataAttribute attribute, String operationName) throws WebserviceException {
		String attributeName = Paths.getAttributeName(attribute.getAttribute());
		// Only the Contents attribute of a type the core reports as a subclass of
		// System.FileDocument is treated as binary; every other attribute goes through the
		// primitive path.
		boolean hasBinaryData = component.core().isSubClassOf("System.FileDocument", type) 
				&& "Contents".equals(attributeName);
		if (hasBinaryData) {
					// FileDocument
					try {
						// The binary content is written as base64 in an element always named
						// Contents, not the mapped element name.
						writeFileContents(writer, context, object, attribute.getIsOptional(), attribute.getIsNillable());
					} catch (CannotBeNullException e) {
						throwException(object, attribute, operationName);
					}
		} else {
					// Primitive
					final Object value = object.getMember(context, attributeName).getValue(context);
					try {
						writePrimitive(writer, attribute.getElementName(), value, attribute.getIsOptional(), attribute.getIsNillable());
					} catch (CannotBeNullException e) {
						throwException(object, attribute, operationName);
					}
		}
	}

	/**
	 * Builds the Server fault for a required attribute whose value is null, naming the element,
	 * the object type, the mapped attribute and the operation.
	 */
	private void throwException(IDravivoObject object, ModelDataAttribute attribute, String operationName) throws WebserviceException {
		String message = String.format("Attribute '%s' is neither optional nor nillable but mapped value '%s.%s' is null for operation '%s'", attribute.getElementName(), object.getType(), attribute.getAttribute(), operationName);
		throw new WebserviceException("Server", message);
	}

	/**
	 * When the object already holds a member for the association path, its value is used directly:
	 * an identifier for a single reference, a list of identifiers for a reference set, and null
	 * writes nothing. Otherwise the associated objects are retrieved by path and their type comes
	 * from the parent of the association's metadata. An empty reference set or empty retrieval
	 * writes no wrapper element, while a single identifier always opens one.
	 */
	private void writeAssociation(XMLStreamWriterWrapper writer, IContext context, IDravivoObject object, ModelDataAssociation association, String operationName) throws WebserviceException, XMLStreamException {
		String path = association.getAssociation();
		try {
			// Check for a possibly pre-fetched association
			final Map<String, ? extends IDravivoObjectMember<?>> members = object.getMembers(context);
			if (members.containsKey(path)) {
				final Object value = object.getValue(context, path);
				IDravivoObjectMember<?> member = object.getMember(context, path);
				if (value != null) {
					// A single reference is held as an identifier and a reference set as a list.
					// The casts to DravivoObjectReference and DravivoObjectReferenceSet depend on
					// that pairing.
					if (value instanceof IDravivoIdentifier) {
						IDravivoIdentifier id = (IDravivoIdentifier) value;
						DravivoObjectReference memberRef = (DravivoObjectReference) member;
						writer.writeStartElement(association.getElementName());
						IDravivoObject identifiedObject = component.core().retrieveId(context, id);
						writeObject(writer, context, identifiedObject, association.getChildMembers(), association.getObjectElementName(), memberRef.referenceType(), operationName);
						writer.writeEndElement();
					} else if (value instanceof List) {
						DravivoObjectReferenceSet memberSet = (DravivoObjectReferenceSet) member;
						List<IDravivoIdentifier> idList = (List<IDravivoIdentifier>) value;
						if (idList.size() > 0) {
							writer.writeStartElement(association.getElementName());
							for (IDravivoObject identifiedObject : (List<IDravivoObject>) component.core().retrieveIdList(context, idList)) {
								writeObject(writer, context, identifiedObject, association.getChildMembers(), association.getObjectElementName(), memberSet.referenceType(), operationName);
							}
							writer.writeEndElement();
						}
					}
				}
			} else {
				IMetaAssociation metaAssociation = component.core().getMetaAssociation(path);
				List<IDravivoObject> result = component.core().retrieveByPath(context, object, path);
				if (result.size() > 0) {
					writer.writeStartElement(association.getElementName());
					for (IDravivoObject associatedObject : result)
						writeObject(writer, context, associatedObject, association.getChildMembers(), association.getObjectElementName(), metaAssociation.getParent().getName(), operationName);
					writer.writeEndElement();
				}
			}
		} catch (CoreException e) {
			// Core failures during member lookup or retrieval become a Server fault that keeps the
			// original exception as its cause.
			throw new WebserviceException("Server", "Error while retrieving associated objects for constructing the result", e);
		}
	}

	/**
	 * Null handling goes in this order: optional omits the element, nillable writes an empty
	 * element with xsi:nil set to true, and otherwise CannotBeNullException is thrown for the
	 * caller to turn into a fault with context. Strings are written as CDATA so markup characters
	 * pass through unescaped, dates use an ISO-style pattern in UTC with milliseconds, and every
	 * other value uses its toString form.
	 */
	void writePrimitive(XMLStreamWriterWrapper writer, String elementName, Object object, boolean optional, boolean nillable) throws CannotBeNullException {
		if (object == null) {
			if (optional) {
				return;
			} else if (nillable) {
				writer.writeStartElement(elementName);
				writer.writeAttribute("http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
				writer.writeEndElement();
				return;
			} else
				throw new CannotBeNullException();
		}

		writer.writeStartElement(elementName);
		String value = object.toString();
		if (object instanceof String) {
			writeStringWithCdata(writer, value);
		} else if (object instanceof Date) 
				writer.writeCharacters(DataType.convertDate((Date) object, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC"));
		else
				writer.writeCharacters(value);
		writer.writeEndElement();
	}

	/**
	 * Writes the string as CDATA. Strings containing the "]]>" token, which is
	 * not allowed inside a CDATA block, are split on that token and written as
	 * consecutive CDATA blocks instead.
	 */
	private void writeStringWithCdata(XMLStreamWriterWrapper writer, String cdata) {
		// For example a]]>b splits into a and b, which are written as CDATA a]] and CDATA >b,
		// giving <![CDATA[a]]]]><![CDATA[>b]]>, which a reader joins back to a]]>b.
		if (cdata.contains("]]>")) {
			// Each occurrence of "]]>" is replaced by a sequence that closes the
			// current CDATA block and opens a new one around the split token.
			String[] parts = cdata.split("]]>", -1);
			for (int i = 0; i < parts.length; i++) {
				writer.writeCData((i > 0 ? ">" : "") + parts[i] + (i < parts.length - 1 ? "]]" : ""));
			}
		} else {
			writer.writeCData(cdata);
		}
	}

	/**
	 * Emptiness is decided by the HasContents flag rather than the stream, applying the same
	 * optional, nillable or required rule as writePrimitive under the fixed element name Contents.
	 */
	private void writeFileContents(XMLStreamWriterWrapper writer, IContext context, IDravivoObject object, boolean optional, boolean nillable) throws WebserviceException, CannotBeNullException {
		try {
			if (!((Boolean) object.getValue(context, "HasContents"))) {
				if (optional) {
					return;
				} else if (nillable) {
					writer.writeStartElement("Contents");
					writer.writeAttribute("http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
					writer.writeEndElement();
					return;
				} else
					throw new CannotBeNullException();
			}

			writer.writeStartElement("Contents");
			InputStream is = component.core().getFileDocumentContent(context, object);
			// 1200 is a multiple of 3, so every full chunk encodes to base64 without padding and
			// the concatenated chunks form a single valid base64 string. Only the last, shorter
			// chunk may add padding.
			byte[] b = new byte[1200];
			// A read may return fewer bytes than requested, so filled counts buffered bytes and
			// they accumulate until the buffer is full or the stream ends.
			int read = 0;
			int filled = 0;
			try {
				while (read != -1) {
					read = is.read(b, filled, b.length - filled);
					if (read > 0)
						filled += read;
					// Flushes a full buffer, or the remainder at end of stream. A 2500-byte file
					// is emitted as 1200, 1200 and 100 bytes, giving 1600, 1600 and 136
					// characters, with padding only in the last piece. An empty stream leaves an
					// empty Contents element.
					if (filled > 0 && (filled == b.length || read == -1)) {
						writer.writeCharacters(Base64Utils.encode(b, 0, filled));
						filled = 0;
					}
				}
			} finally {
				// The input stream is closed even when encoding or writing fails.
				is.close();
			}
			writer.writeEndElement();
		} catch (IOException e) {
			throw new WebserviceException("Server", "Error reading binary data from FileDocument", e);
		}
	}
}
