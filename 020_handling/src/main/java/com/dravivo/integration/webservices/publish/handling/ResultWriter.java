/*
 * Serializes a microflow's return value as a SOAP response written to the runtime response's
 * writer. writeMicroflowResult opens the envelope and body, and writeResult chooses between list
 * and single values and between objects and primitives based on the microflow's declared return
 * type. writeObject walks the operation's model members: attributes go through writePrimitive, or
 * through writeFileContents for FileDocument contents, and associations recurse back into
 * writeObject through writeAssociation. A required value that is null raises
 * CannotBeNullException, which callers turn into a WebserviceException with the "Server" code.
 * Every method closes each element it opens, so the XML nesting stays balanced when the calls
 * return normally.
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
import com.dravivo.integration.xml.XmlNamespaces;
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
	private final Writer                         writer;
	private final ILogNode                       logger;
	private final InternalIntegration            integration;

	/**
	 * The writer is taken from the response once, so an instance writes to exactly one response;
	 * the logger comes from the web services log node.
	 */
	public ResultWriter(InternalIntegration integration, IMxRuntimeResponse response) throws IOException {
		this.integration = integration;
		this.writer = response.getWriter();
		this.logger = integration.core().getLogger(IntegrationConstants.WebServicesLogNodeName());
	}

	public void writeMicroflowResult(
			IContext context,
			Object microflowResultObject,
			ModelPublishedOperation op,
			String targetNamespace)
					throws WebserviceException {
		String operationName = op.getName();
		
		// The wrapper receives the trace flag together with the logger and operation name, so it
		// can log the XML it emits when tracing is on.
		XMLStreamWriterWrapper xmlWrapper = new XMLStreamWriterWrapper( logger.isTraceEnabled(), logger, operationName, writer);
		
		try {
			xmlWrapper.writeStartDocument();
			xmlWrapper.writeStartElement("soap:Envelope");
			
			// Namespaces are declared on the envelope right after it opens, so the tns prefix used
			// for the Response element inside the body resolves.
			xmlWrapper.writeNamespace("xsd", XmlNamespaces.XSD_SCHEMA_NAMESPACE());
			xmlWrapper.writeNamespace("xsi", XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE());
			xmlWrapper.writeNamespace("soap", XmlNamespaces.SOAP_ENVELOPE_SCHEMA_NAMESPACE());
			xmlWrapper.writeNamespace("tns", targetNamespace);
			
			xmlWrapper.writeStartElement("soap:Body");

			writeResult(xmlWrapper, context, microflowResultObject, op);
			
			// The first end closes soap:Body and the second closes soap:Envelope.
			xmlWrapper.writeEndElement();
			xmlWrapper.writeEndElement();
			xmlWrapper.writeEndDocument();
			
		} catch (XMLStreamException e) {
			throw new WebserviceException("Server", String.format("Error writing xml to stream for operation '%s'", operationName), e);
		} catch (FactoryConfigurationError fe) {
			throw new WebserviceException("Server", "Trouble creating xmlstream factory", fe);
		}
		// Close is reached only after the document ends normally; a thrown WebserviceException
		// skips it.
		xmlWrapper.close();

	}

	// -- Private --

	private void writeResult(
			XMLStreamWriterWrapper xmlWrapper,
			IContext context,
			Object microflowResultObject,
			ModelPublishedOperation op)
					throws WebserviceException, XMLStreamException {
		
		String operationName = op.getName();
		String elementName = op.getEntityExposedName();
		// Branching follows the microflow's declared return type, not the runtime class of the
		// result object.
		IDataType mfType = integration.core().getReturnType(op.getMicroflow());
		// The same member list is used for a single result object and for every item of a list
		// result.
		List<ModelDataMember> members = op.getDataEntity().getChildMembers();
		
		try {
			
			// The wrapper element is the operation name plus "Response", so an operation named
			// "GetOrders" writes tns:GetOrdersResponse.
			xmlWrapper.writeStartElement(String.format("tns:%sResponse", operationName));
			
			// A null list result falls to the else branch. For an object list, null is cast to
			// IDravivoObject and writeObject ignores it, leaving an empty Response element. For a
			// primitive list, null goes to writePrimitive and follows its optional and nillable
			// rule.
			if(mfType.isList() && microflowResultObject != null) {

				if(mfType.isDravivoObject()) {
					
					// The result is cast without a check. It must be a List<IDravivoObject>
					// whenever the return type is a list of objects.
					for(IDravivoObject obj : (List<IDravivoObject>)microflowResultObject) {
						writeObject(xmlWrapper, context, obj, members, elementName, mfType.getObjectType(), operationName);
					}
					
				} else {
					

					// Each element becomes a sibling element named elementName, and each null
					// entry is omitted, written as nil, or rejected under the operation's
					// return-type flags.
					for (Object value : (List<Object>) microflowResultObject) {

						writePrimitive(
								xmlWrapper, 
								elementName, 
								value, 
								op.getReturnTypeIsOptional(), 
								op.getReturnTypeIsNillable());
					}
					
				}
				
			} else {
				
				if(mfType.isDravivoObject()) {
					
					IDravivoObject mfResultObject = (IDravivoObject) microflowResultObject;
					writeObject(xmlWrapper, context, mfResultObject, members, elementName, mfType.getObjectType(), operationName);
					
				} else if(!mfType.isNothing()) {
					
					writePrimitive(
							xmlWrapper, 
							elementName, 
							microflowResultObject, 
							op.getReturnTypeIsOptional(), 
							op.getReturnTypeIsNillable());

				} 

			}
			
			xmlWrapper.writeEndElement();
			
		} catch (CannotBeNullException e) {
			throw new WebserviceException("Server", String.format("Unexpected null result for element %s", elementName), e);
		}
	}
	
	// Writes a single DataEntity of a MicroflowOperation 
	private void writeObject(
			XMLStreamWriterWrapper xmlWrapper,
			IContext context,
			IDravivoObject obj,
			List<ModelDataMember> members,
			String exposedName,
			String entity,
			String operationName)
					throws WebserviceException, XMLStreamException {

		// A null object writes nothing, not even its element; this covers null single results and
		// associated objects that could not be retrieved.
		if (obj == null) {
            return;
		}
		
		xmlWrapper.writeStartElement(exposedName);
		
		// Members are written in model order, and any member type other than attribute or
		// association is skipped.
		for (ModelDataMember member : members) {
			
			if (member instanceof ModelDataAttribute) {
				writeAttribute(xmlWrapper, context, obj, entity, (ModelDataAttribute) member, operationName);
			} else if (member instanceof ModelDataAssociation) {
				writeAssociation(xmlWrapper, context, obj, (ModelDataAssociation) member, operationName);
			}
		}
		
		xmlWrapper.writeEndElement();
	}

	private void writeAttribute(
			XMLStreamWriterWrapper xmlWrapper,
			IContext context,
			IDravivoObject object,
			String entity,
			ModelDataAttribute attribute,
			String operationName)
					throws WebserviceException {

		String attributeName = Paths.getAttributeName(attribute
				.getAttribute());
		// For FileDocument or any subclass, the Contents attribute is streamed as file data
		// instead of being read as a member value.
		boolean fileDocumentContent = integration.core().isSubClassOf("System.FileDocument", entity) && "Contents".equals(attributeName);
		if (fileDocumentContent) {
			try {
				writeFileContents(xmlWrapper, context, object, attribute.getIsOptional(), attribute.getIsNillable());
			} catch (CannotBeNullException e) {
				throwException(object, attribute, operationName);
			}
			
		} else {
			// Every other attribute is read through its member on the object.
			Object value = object.getMember(context, attributeName).getValue(context);
			
			try {
				writePrimitive(
						xmlWrapper, 
						attribute.getExposedName(), 
						value, 
						attribute.getIsOptional(), 
						attribute.getIsNillable());
			} catch (CannotBeNullException e) {
				throwException(object, attribute, operationName);
			}
		}

	}

	/**
	 * The message names the exposed element, the object's type, the mapped attribute and the
	 * operation, and it is thrown with no cause.
	 */
	private void throwException(IDravivoObject object, ModelDataAttribute attribute, String operationName) throws WebserviceException {
		String attributionName = String.format("Attribute '%s' is neither optional nor nillable but mapped value '%s.%s' is null for operation '%s'",
				attribute.getExposedName(), 
				object.getType(), 
				attribute.getAttribute(), 
				operationName);
		throw new WebserviceException("Server", attributionName, null);
	}

	private void writeAssociation(
			XMLStreamWriterWrapper xmlWrapper,
			IContext context,
			IDravivoObject object,
			ModelDataAssociation association,
			String operationName) 
					throws WebserviceException, XMLStreamException {

		String associationName = association.getAssociation();

		try {

			// When the association is a member of this object, its value is read directly.
			// Otherwise the associated objects are retrieved by path from the other side.
			if (object.getMembers(context).containsKey(associationName)) {
				
				Object serviceAssociation = object.getValue(context,	associationName);
				IDravivoObjectMember member = object.getMember(context, associationName);
				
				if(serviceAssociation != null) {
					
					if (serviceAssociation instanceof IDravivoIdentifier) {
						
						IDravivoIdentifier serviceAssociationId = (IDravivoIdentifier) serviceAssociation;
						// The reference's target entity becomes the entity type for the nested
						// object, which decides FileDocument handling for its attributes.
						DravivoObjectReference objRef = (DravivoObjectReference) member;
						
						// The nesting is the association's exposed name around the item name, so
						// the output is <ExposedName><ItemName>…</ItemName></ExposedName>. If
						// retrieveId yields null, the outer element is still written but stays
						// empty.
						xmlWrapper.writeStartElement(association.getExposedName());
						
						IDravivoObject associatedObject = integration.core().retrieveId(context, serviceAssociationId);
						writeObject(xmlWrapper, context, associatedObject, association.getChildMembers(), association.getExposedItemName(), objRef.referenceType(), operationName);
						
						xmlWrapper.writeEndElement();
						
					} else if (serviceAssociation instanceof List<?>) {
						
						DravivoObjectReferenceSet objRefSet = (DravivoObjectReferenceSet) member;
						List<?> serviceAssociations = (List<?>) serviceAssociation;

						// An empty reference set writes no wrapper element, unlike a single
						// reference, which always writes one.
						if (serviceAssociations.size() > 0) {
							
							xmlWrapper.writeStartElement(association.getExposedName());
							
							// The identifiers are resolved to objects in one call, and the list is
							// cast unchecked to identifiers.
							List<IDravivoObject> associatedObjects = integration.core().retrieveIdList(context, (List<IDravivoIdentifier>) serviceAssociations);
							
							for (IDravivoObject assocObject : associatedObjects) {
								
								writeObject(xmlWrapper, context, assocObject, association.getChildMembers(), association.getExposedItemName(), objRefSet.referenceType(), operationName);
								
							}
							
							xmlWrapper.writeEndElement();
							
						}
					}
					
				}
				
			} else {
				
				// The meta association is used only to name its parent entity, which is passed as
				// the entity type of each retrieved object.
				IMetaAssociation meta = integration.core().getMetaAssociation(associationName);
				List<IDravivoObject> associatedObjects = integration.core().retrieveByPath(context, object, associationName);
				
				// When nothing is found by path, no wrapper element is written.
				if (associatedObjects.size() > 0) {
					
					xmlWrapper.writeStartElement(association.getExposedName());
					
					for (IDravivoObject assocObject : associatedObjects) {
						
						writeObject(xmlWrapper, context, assocObject, association.getChildMembers(), association.getExposedItemName(), meta.getParent().getName(), operationName);
						
					}
					
					xmlWrapper.writeEndElement();
					
				}

			}
		} catch (CoreException e) {
			// Retrieval failures in either branch surface as one server fault.
			throw new WebserviceException("Server", "Error while retrieving associated objects for constructing the result", e);
		}
		
	}


	/**
	 * For a null value, optional wins: the element is omitted even if it is also nillable. A null
	 * value that is not nillable throws, and one that is nillable writes xsi:nil="true".
	 */
	void writePrimitive(
			XMLStreamWriterWrapper xmlWrapper,
			String elementName, 
			Object value, 
			boolean isOptional, 
			boolean isNillable)
					throws CannotBeNullException {
		
		if (value == null) {
			
			if (isOptional) {
				// Do nothing.
				return;
            }
			
			if (!isNillable) {
                throw new CannotBeNullException();
            }
			
			xmlWrapper.writeStartElement(elementName);
			xmlWrapper.writeAttribute(XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE(), "nil", "true");
            xmlWrapper.writeEndElement();
            
		} else {
			
			xmlWrapper.writeStartElement(elementName);
			// Dates are formatted with the DATETIME pattern, and numbers use the integration's
			// rounding mode.
			String strValue = StringUtil.parseValueToString(DateFormatUtil.retrieveDateFormat(ModelXmlPrimitiveType.DATETIME), value, -1, -1, integration.getRoundingMode());
			// Only String values go into CDATA; every other value is written as escaped character
			// data.
			if (value instanceof String) {
				writeStringWithCdata(xmlWrapper, strValue);
			} else {
				xmlWrapper.writeCharacters(strValue);
			}
			xmlWrapper.writeEndElement();
			
		}
		
	}

	// Avoid CDATA corruption
	private void writeStringWithCdata(XMLStreamWriterWrapper xmlWrapper, String value) {
		
		// Text without the CDATA terminator is written as a single section.
		if (value.contains("]]>")) {
			
			// Each "]]>" in the text is split as "]]" + "]]><![CDATA[" + ">". That closes the
			// CDATA section after "]]" and starts a new one for ">", so no section ever holds the
			// terminator. For example, "a]]>b" becomes "a]]]]><![CDATA[>b". The limit -1 keeps
			// trailing empty strings, so each trailing "]]>" is split too.
			value = StringUtils.join(value.split("]]>", -1), "]]]]><![CDATA[>");
			
			// Each section between the inserted markers is written through writeCData on its own.
			for (String section : StringUtils.splitByWholeSeparatorPreserveAllTokens(value, "]]><![CDATA[")) {
				xmlWrapper.writeCData(section);
			}
			
		} else {
			
			xmlWrapper.writeCData(value);
			
		}
	}

	private void writeFileContents(
			XMLStreamWriterWrapper xmlWrapper,
			IContext context,
			IDravivoObject fileObject,
			boolean isOptional,
			boolean isNillable)
					throws WebserviceException, CannotBeNullException {
		
		try {
			
			// HasContents is read as a boolean, and false is handled like a null value under the
			// optional and nillable rules.
			boolean emptyContents = (boolean) fileObject.getValue(context, "HasContents") == false;
			
			if (emptyContents) {
				
				if (isOptional) {
					// Do nothing.
					return;
                }
				
				if (!isNillable) {
					throw new CannotBeNullException();
                }
				
                // The element is always named "Contents", whatever the attribute's exposed name
                // is.
                xmlWrapper.writeStartElement("Contents");
                xmlWrapper.writeAttribute(XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE(), "nil", "true");
                xmlWrapper.writeEndElement();
                
                return;
			}
			
            xmlWrapper.writeStartElement("Contents");
            
            // Try-with-resources closes the stream even when encoding or writing fails, and the
            // whole content is read and base64-encoded before anything is written.
            try(InputStream stream = integration.core().getFileDocumentContent(context, fileObject)) {
            	xmlWrapper.writeCharacters(new InputStreamUtil.InputStreamExtensions(stream)
                            .getBase64String());
            }
            
            xmlWrapper.writeEndElement();
			
		} catch (IOException e) {
			// Failures while opening, reading or closing the content stream all become one server
			// fault.
			throw new WebserviceException("Server", "Error reading binary data from FileDocument", e);
		}
	}

}
