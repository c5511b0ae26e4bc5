/*
 * Streams the SOAP envelope for a published operation's microflow result straight to the HTTP
 * response writer. writeMicroflowResult opens the envelope and body. writeResult then picks a
 * branch from the microflow's return type: list or single value, object or primitive. writeObject
 * walks the data entity's child members and recurses through associations by retrieving the
 * related objects, and writePrimitive applies the optional and nillable rules to null values. A
 * missing mandatory value is first raised as CannotBeNullException and then turned into a
 * WebserviceException with "Server" as its first argument, like every other failure in this class.
 */
package com.dravivo.integration.webservices.publish.handling;

import com.dravivo.core.CoreException;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.internal.InternalIntegration;
import com.dravivo.integration.model.webservices.ModelDataAssociation;
import com.dravivo.integration.model.webservices.ModelDataAttribute;
import com.dravivo.integration.model.webservices.ModelDataMember;
import com.dravivo.integration.model.webservices.ModelPublishedOperation;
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
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;

public class ResultWriter {

	/**
	 * Taken from the response once, in the constructor; every writeMicroflowResult call writes to
	 * it.
	 */
	private final Writer writer;

	private final ILogNode logger;

	private final InternalIntegration integration;

	public ResultWriter(InternalIntegration integration, IMxRuntimeResponse response) throws IOException {
		this.integration = integration;
		this.writer = response.getWriter();
		this.logger = integration.core().getLogger(IntegrationConstants.WebServicesLogNodeName());
	}

	public void writeMicroflowResult(IContext context, Object result, ModelPublishedOperation operation, String targetNamespace)
			throws WebserviceException {
		String operationName = operation.getName();
		// The trace flag is read once per call and handed to the wrapper together with the logger
		// and the operation name.
		boolean traceEnabled = logger.isTraceEnabled();

		// The wrapper is closed when the block exits, including when an exception leaves it.
		try (XMLStreamWriterWrapper streamWriter = new XMLStreamWriterWrapper(traceEnabled, logger, operationName, writer)) {
			// write start of response
			streamWriter.writeStartDocument();
			// Prefixed names are written literally, and the namespace declarations that follow
			// bind the xsd, xsi, soap and tns prefixes on this element.
			streamWriter.writeStartElement("soap:Envelope");
			streamWriter.writeNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
			streamWriter.writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			streamWriter.writeNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/");
			// tns is what makes the "tns:<operation>Response" element in writeResult resolve to
			// the target namespace.
			streamWriter.writeNamespace("tns", targetNamespace);

			// writes success response
			streamWriter.writeStartElement("soap:Body");
			writeResult(streamWriter, context, result, operation);
			streamWriter.writeEndElement();

			// write end of response
			streamWriter.writeEndElement();
			// By this point the Body and the Envelope have both been closed, in that order.
			streamWriter.writeEndDocument();
		} catch (XMLStreamException e) {
			throw new WebserviceException("Server", String.format(
					"Error writing xml to stream for operation '%s'", operationName), e);
		} catch (FactoryConfigurationError e) {
			throw new WebserviceException("Server", "Trouble creating xmlstream factory", e);
		}
	}

	@SuppressWarnings("unchecked")
	private void writeResult(XMLStreamWriterWrapper streamWriter, IContext context, Object result, ModelPublishedOperation operation)
			throws WebserviceException, XMLStreamException {
		// Each returned object or primitive is written as an element with this exposed name.
		String name = operation.getEntityExposedName();
		IDataType returnType = integration.core().getReturnType(operation.getMicroflow());
		List<ModelDataMember> children = operation.getDataEntity().getChildMembers();
		try {
			streamWriter.writeStartElement(String.format("tns:%sResponse", operation.getName()));
			// A null list result falls to the else branch. For object types, writeObject then
			// writes nothing. For primitive types, writePrimitive applies the null rules: with a
			// return type that is neither optional nor nillable, it ends in a WebserviceException.
			if (returnType.isList() && result != null) {
				if (returnType.isDravivoObject()) {
					List<IDravivoObject> objectList = (List<IDravivoObject>) result;
					// Each list element becomes a sibling element inside the Response wrapper, and
					// null elements are skipped.
					for (IDravivoObject object : objectList) {
						writeObject(streamWriter, context, object, children, name, returnType.getObjectType(), operation.getName());
					}
				} else {
					List<?> primitives = (List<?>) result;
					for (Object primitive : primitives) {
						// Every element in a primitive list uses the return type's optional and
						// nillable flags, so a null element in a list that is not nillable makes
						// the call fail.
						writePrimitive(streamWriter, name, primitive, operation.getReturnTypeIsOptional(), operation.getReturnTypeIsNillable());
					}
				}
			} else {
				if (returnType.isDravivoObject()) {
					IDravivoObject object = (IDravivoObject) result;
					writeObject(streamWriter, context, object, children, name, returnType.getObjectType(), operation.getName());
				} else if (!returnType.isNothing()) {
					writePrimitive(streamWriter, name, result, operation.getReturnTypeIsOptional(), operation.getReturnTypeIsNillable());
				}
			}
			streamWriter.writeEndElement();
		} catch (CannotBeNullException e) {
			throw new WebserviceException("Server", String.format(
					"Unexpected null result for element %s", name), e);
		}
	}

	private void writeObject(XMLStreamWriterWrapper streamWriter, IContext context, IDravivoObject object, List<ModelDataMember> children,
			String name, String objectType, String operationName) throws WebserviceException, XMLStreamException {
		// A null object produces no element at all, not even an empty one.
		if (object == null) {
			return;
		}

		streamWriter.writeStartElement(name);
		// The order of the child members sets the order of the elements; members that are neither
		// attributes nor associations are ignored.
		for (ModelDataMember dataMember : children) {
			if (dataMember instanceof ModelDataAttribute) {
				writeAttribute(streamWriter, context, object, objectType, (ModelDataAttribute) dataMember, operationName);
			} else if (dataMember instanceof ModelDataAssociation) {
				writeAssociation(streamWriter, context, object, (ModelDataAssociation) dataMember, operationName);
			}
		}
		streamWriter.writeEndElement();
	}

	private void writeAttribute(XMLStreamWriterWrapper streamWriter, IContext context, IDravivoObject object, String objectType,
			ModelDataAttribute dataMember, String operationName) throws WebserviceException {
		String attributeName = Paths.getAttributeName(dataMember.getAttribute());
		// When objectType is a specialization of System.FileDocument, its Contents attribute is
		// written as base64 file content instead of the member value.
		boolean fileDocumentContents = integration.core().isSubClassOf("System.FileDocument", objectType) && "Contents".equals(attributeName);
		if (fileDocumentContents) {
			try {
				writeFileContents(streamWriter, context, object, dataMember.getIsOptional(), dataMember.getIsNillable());
			} catch (CannotBeNullException e) {
				throwException(object, dataMember, operationName);
			}
		} else {
			Object value = object.getMember(context, attributeName).getValue(context);
			try {
				writePrimitive(streamWriter, dataMember.getExposedName(), value, dataMember.getIsOptional(), dataMember.getIsNillable());
			} catch (CannotBeNullException cbne) {
				throwException(object, dataMember, operationName);
			}
		}
	}

	/**
	 * Builds a fault message that names the exposed name, the object type, the mapped attribute
	 * and the operation. The cause is null because CannotBeNullException carries no detail.
	 */
	private void throwException(IDravivoObject object, ModelDataAttribute dataMember, String operationName) throws WebserviceException {
		String message = String.format(
				"Attribute '%s' is neither optional nor nillable but mapped value '%s.%s' is null for operation '%s'",
				dataMember.getExposedName(),
				object.getType(),
				dataMember.getAttribute(),
				operationName);
		throw new WebserviceException("Server", message, null);
	}

	private void writeAssociation(XMLStreamWriterWrapper streamWriter, IContext context, IDravivoObject object,
			ModelDataAssociation childAssociation, String operationName) throws WebserviceException, XMLStreamException {
		String associationName = childAssociation.getAssociation();
		try {
			// There are two routes. If the association is a member of the object, its stored
			// identifiers are used; if not, the related objects are fetched by path.
			if (object.getMembers(context).containsKey(associationName)) {
				Object value = object.getValue(context, associationName);
				IDravivoObjectMember<?> associationMember = object.getMember(context, associationName);
				if (value != null) {
					// A single reference becomes one wrapper element named after the association,
					// holding an item element. If retrieveId gives null, the wrapper is still
					// written but left empty.
					if (value instanceof IDravivoIdentifier) {
						IDravivoIdentifier id = (IDravivoIdentifier) value;
						// referenceType supplies the object type used for the child attributes,
						// including the FileDocument check.
						DravivoObjectReference cast = (DravivoObjectReference) associationMember;
						streamWriter.writeStartElement(childAssociation.getExposedName());
						IDravivoObject relatedObject = integration.core().retrieveId(context, id);
						writeObject(streamWriter, context, relatedObject, childAssociation.getChildMembers(),
								childAssociation.getExposedItemName(), cast.referenceType(), operationName);
						streamWriter.writeEndElement();
					}
					else if (value instanceof List) {
						DravivoObjectReferenceSet cast =
								(DravivoObjectReferenceSet) associationMember;
						@SuppressWarnings("unchecked")
						List<IDravivoIdentifier> ids = (List<IDravivoIdentifier>) value;
						// An empty reference set writes no wrapper element, while a single
						// reference always writes one.
						if (ids.size() > 0) {
							streamWriter.writeStartElement(childAssociation.getExposedName());
							List<IDravivoObject> relatedObjects =
									integration.core().retrieveIdList(context, ids);
							for (IDravivoObject related : relatedObjects) {
								writeObject(streamWriter, context, related, childAssociation.getChildMembers(),
										childAssociation.getExposedItemName(), cast.referenceType(), operationName);
							}
							streamWriter.writeEndElement();
						}
					}
				}
			} else {
				// The related objects' type is taken from the association's parent entity name.
				IMetaAssociation metaAssociation = integration.core().getMetaAssociation(associationName);
				List<IDravivoObject> relatedObjects = integration.core().retrieveByPath(context, object, associationName);
				// If the path lookup finds nothing, no element is written.
				if (relatedObjects.size() > 0) {
					streamWriter.writeStartElement(childAssociation.getExposedName());
					for (IDravivoObject related : relatedObjects) {
						writeObject(streamWriter, context, related, childAssociation.getChildMembers(),
								childAssociation.getExposedItemName(), metaAssociation.getParent().getName(), operationName);
					}
					streamWriter.writeEndElement();
				}
			}
		} catch (CoreException e) {
			throw new WebserviceException("Server",
					"Error while retrieving associated objects for constructing the result", e);
		}
	}

	/**
	 * A null value is handled in this order. If optional, it is omitted. Otherwise, if it is not
	 * nillable, CannotBeNullException is thrown. Otherwise an empty element with xsi:nil="true" is
	 * written. Because optional is checked first, a null that is both optional and nillable is
	 * omitted, not written as nil.
	 */
	void writePrimitive(XMLStreamWriterWrapper streamWriter, String name, Object value, boolean optional, boolean nillable) throws CannotBeNullException {
		if (value == null) {
			if (optional) {
				return;
			} else if (!nillable) {
				throw new CannotBeNullException();
			} else {
				streamWriter.writeStartElement(name);
				streamWriter.writeAttribute("http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
				streamWriter.writeEndElement();
			}
		} else {
			streamWriter.writeStartElement(name);
			// Every non-null value is turned into text by StringUtil.parseValueToString, using the
			// DATETIME date format and the integration's rounding mode.
			String output = StringUtil.parseValueToString(
					DateFormatUtil.retrieveDateFormat(ModelXmlPrimitiveType.DATETIME), value, -1, -1, integration.getRoundingMode());
			// Only String values go through writeStringWithCdata; formatted dates, numbers and
			// booleans are written as plain characters.
			if (value instanceof String) {
				// string values are written wrapped in CDATA
				writeStringWithCdata(streamWriter, output);
			} else {
				streamWriter.writeCharacters(output);
			}
			streamWriter.writeEndElement();
		}
	}

	private void writeStringWithCdata(XMLStreamWriterWrapper streamWriter, String unescapedString) {
		// check for CDATA escaping
		String escapedString;
		// The flag is read before splitting because String.split drops trailing empty pieces. For
		// "x]]>", split gives ["x"], which loses the marker at the end.
		boolean endsWish = unescapedString.endsWith("]]>");
		if (unescapedString.contains("]]>")) {
			// first split the "]]>" using RegEx and then join using the CDATA escape sequence
			// recreate the string passed by using ending CDATA at the ]]> then change the terminated ]] to ]]]]><![CDATA[>
			// and after escaping also add the ending ]]>
			escapedString = StringUtils.join(unescapedString.split("]]>"), "]]]]><![CDATA[>");
			// add escaping for pieces joined when last char was a ]]> which would have been removed in the split
			if (endsWish) {
				// This loop puts back one joiner for each trailing marker. For "x]]>]]>", the
				// split gives ["x"] and two joiners are appended, so the sections become "x]]",
				// ">]]" and ">", which join back to the input.
				String remainder = unescapedString;
				while (remainder.endsWith("]]>")) {
					escapedString = escapedString + "]]]]><![CDATA[>";
					remainder = remainder.substring(0, remainder.length() - 3);
				}
			}
			// Each section between the inserted markers is written through writeCData on its own,
			// so no section holds a close marker.
			for (String section : StringUtils.splitByWholeSeparatorPreserveAllTokens(escapedString, "]]><![CDATA[")) {
				// An example: "a]]>b" is joined to "a]]]]><![CDATA[>b", then split into "a]]" and
				// ">b". Each piece then gets its own writeCData call. Keeping all tokens preserves
				// empty pieces, so a leading "]]>" yields the sections "]]" and ">...".
				streamWriter.writeCData(section);
			}
		} else {
			// use unescaped version if nothing with "]]>" present
			streamWriter.writeCData(unescapedString);
		}
	}

	private void writeFileContents(XMLStreamWriterWrapper streamWriter, IContext context, IDravivoObject object, boolean optional, boolean nillable)
			throws WebserviceException, CannotBeNullException {
		try {
			// HasContents, not the content value, decides whether the content counts as null. The
			// same optional, then nillable, order as in writePrimitive follows.
			boolean hasNoContent = !(boolean) object.getValue(context, "HasContents");
			if (hasNoContent) {
				if (optional) {
					return;
				} else if (!nillable) {
					throw new CannotBeNullException();
				} else {
					// The element name here is always "Contents", not the member's exposed name.
					streamWriter.writeStartElement("Contents");
					streamWriter.writeAttribute(
							"http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
					streamWriter.writeEndElement();
				}
			} else {
				streamWriter.writeStartElement("Contents");
				// The whole stream is encoded into one base64 string before it is written, and the
				// stream is closed when the block exits.
				try (InputStream filePointer = integration.core().getFileDocumentContent(context, object)) {
					streamWriter.writeCharacters(new InputStreamUtil.InputStreamExtensions(filePointer).getBase64String());
				}
				streamWriter.writeEndElement();
			}
		} catch (IOException e) {
			throw new WebserviceException("Server", "Error reading binary data from FileDocument", e);
		}
	}


}
