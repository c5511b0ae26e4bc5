/*
 * Writes a published web service operation's microflow result as a SOAP response envelope to the
 * runtime response's writer. writeMicroflowResult opens the envelope and body, and writeResult
 * chooses list, object or primitive output from the microflow's declared return type. writeObject
 * walks the operation's data members in model order: attributes go to writePrimitive, or to
 * writeFileContents for a file document's Contents, and associations go to writeAssociation, which
 * calls writeObject again for each associated object. A missing value that is neither optional nor
 * nillable raises CannotBeNullException, which callers turn into a WebserviceException with fault
 * code "Server". The optimizedOutput flag drops the wrapper element around association contents.
 */
package com.dravivo.integration.webservices.publish.handling;

import com.dravivo.core.CoreException;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.internal.InternalIntegration;
import com.dravivo.basis.value.PrimitiveValue;
import com.dravivo.basis.value.PrimitiveValue$;
import com.dravivo.basis.value.DateTimeValue;
import com.dravivo.basis.value.DecimalValue;
import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType;
import com.dravivo.integration.util.DravivoValueUtil;
import com.dravivo.integration.util.NumericFormatter;
import com.dravivo.integration.model.webservices.ModelDataAssociation;
import com.dravivo.integration.model.webservices.ModelDataAttribute;
import com.dravivo.integration.model.webservices.ModelDataMember;
import com.dravivo.integration.model.webservices.ModelPublishedOperation;
import com.dravivo.integration.util.AutoCloseableUtil;
import com.dravivo.integration.util.InputStreamUtil;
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


import scala.Option;

public class ResultWriter {
    /**
     * Taken from the response once in the constructor; every element of the envelope is written
     * through it.
     */
    private final Writer writer;
    private final ILogNode logger;
    private final InternalIntegration integration;
    /**
     * When true, associated objects are written straight under their parent element, without the
     * association's exposed-name wrapper element.
     */
    private final Boolean optimizedOutput;

    public ResultWriter(InternalIntegration integration, IMxRuntimeResponse response, Boolean optimizedOutput) throws IOException {
        this.integration = integration;
        writer = response.getWriter();
        logger = integration.core().getLogger(IntegrationConstants.WebServicesLogNodeName());
        this.optimizedOutput = optimizedOutput;
    }

    /**
     * The envelope is only well formed if writeResult returns normally; stream and factory errors
     * become Server faults that name the operation.
     */
    public void writeMicroflowResult(IContext context, Object result,
                                     ModelPublishedOperation operation, String targetNamespace)
            throws WebserviceException {

        String operationName = operation.getName();
        // The wrapper is given the operation name, so it can log the XML it writes when tracing is
        // enabled.
        XMLStreamWriterWrapper xsw = new XMLStreamWriterWrapper(logger, operationName, writer);

        try {
            xsw.writeStartDocument();
            xsw.writeStartElement("soap:Envelope");
            // The xsi prefix is declared here because nil markers further down use its namespace,
            // and the tns prefix is used by the response element.
            xsw.writeNamespace("xsd", XmlNamespaces.XSD_SCHEMA_NAMESPACE());
            xsw.writeNamespace("xsi", XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE());
            xsw.writeNamespace("soap", XmlNamespaces.SOAP_ENVELOPE_SCHEMA_NAMESPACE());
            xsw.writeNamespace("tns", targetNamespace);
            xsw.writeStartElement("soap:Body");

            writeResult(xsw, context, result, operation);

            // These close Body and then Envelope, the reverse of the order they were opened.
            xsw.writeEndElement();
            xsw.writeEndElement();
            xsw.writeEndDocument();
        } catch (XMLStreamException e) {
            throw new WebserviceException("Server", String.format("Error writing xml to stream for operation '%s'", operationName), e);
        } catch (FactoryConfigurationError e) {
            throw new WebserviceException("Server", "Trouble creating xmlstream factory", e);
        }

        xsw.close();
    }

    private void writeResult(XMLStreamWriterWrapper xsw,
                             IContext context,
                             Object result,
                             ModelPublishedOperation operation)
            throws WebserviceException, XMLStreamException {

        // Every item of a list result uses this same name, so a list of three objects gives three
        // sibling elements inside the response element.
        String elementName = operation.getEntityExposedName();

        IDataType returnType = integration.core().getReturnType(operation.getMicroflow());

        List<ModelDataMember> dataMembers = operation.getDataEntity().getChildMembers();

        try {

            // For an operation named GetOrders this writes tns:GetOrdersResponse.
            xsw.writeStartElement(String.format("tns:%sResponse", operation.getName()));

            // A null list does not take this branch. For a list of objects it reaches the
            // single-object branch, where writeObject writes nothing. For a list of primitives it
            // reaches writePrimitive, so the optional and nillable flags decide the output.
            if (returnType.isList() && result != null) {
                if (returnType.isDravivoObject()) {
                    @SuppressWarnings("unchecked")
                    List<IDravivoObject> mxResult = (List<IDravivoObject>) result;
                    for (IDravivoObject mxObject : mxResult) {
                        writeObject(xsw, context, mxObject, dataMembers, elementName, returnType.getObjectType(), operation.getName());
                    }
                } else {
                    @SuppressWarnings("unchecked")
                    List<Object> primitives = (List<Object>) result;
                    for (Object primitive : primitives) {
                        writePrimitive(xsw, elementName, primitive, operation.getReturnTypeIsOptional(), operation.getReturnTypeIsNillable());
                    }
                }
            } else if (returnType.isDravivoObject()) {
                IDravivoObject mxObject = (IDravivoObject) result;
                writeObject(xsw, context, mxObject, dataMembers, elementName, returnType.getObjectType(), operation.getName());
            } else if (!returnType.isNothing()) {
                writePrimitive(xsw, elementName, result, operation.getReturnTypeIsOptional(), operation.getReturnTypeIsNillable());
            }

            xsw.writeEndElement();
        } catch (CannotBeNullException ex) {
            throw new WebserviceException("Server", String.format("Unexpected null result for element %s", elementName), ex);
        }
    }

    /**
     * A null object writes no element at all, not even a nil marker. The entity name is passed
     * down so writeAttribute can detect file documents.
     */
    private void writeObject(XMLStreamWriterWrapper xsw, IContext context, IDravivoObject mxObject, List<ModelDataMember> dataMembers, String elementName, String entity, String operationName) throws WebserviceException, XMLStreamException {
        if (mxObject == null) return;
        xsw.writeStartElement(elementName);
        for (ModelDataMember dm : dataMembers) {
            // Members that are neither attributes nor associations are skipped silently.
            if (dm instanceof ModelDataAttribute) {
                writeAttribute(xsw, context, mxObject, entity, (ModelDataAttribute) dm, operationName);
            } else if (dm instanceof ModelDataAssociation) {
                writeAssociation(xsw, context, mxObject, (ModelDataAssociation) dm, operationName);
            }
        }
        xsw.writeEndElement();
    }

    private void writeAttribute(XMLStreamWriterWrapper xsw, IContext context, IDravivoObject mxObject,
            String entity, ModelDataAttribute dataAttribute, String operationName)
            throws WebserviceException {

        String attributeName = Paths.getAttributeName(dataAttribute.getAttribute());

        // The file contents of System.FileDocument and its specialisations are read from storage
        // as a stream and base64-encoded. They are not read as an ordinary member value.
        boolean isFileDocumentContents = integration.core().isSubClassOf("System.FileDocument", entity)
                && "Contents".equals(attributeName);
        if (isFileDocumentContents) {
            try {
                writeFileContents(xsw, context, mxObject, dataAttribute.getIsOptional(), dataAttribute.getIsNillable());
            } catch (CannotBeNullException ex) {
                // Both branches report the same message, so a missing file body reads like any
                // other null attribute.
                throwException(mxObject, dataAttribute, operationName);
            }
        } else {
            IDravivoObjectMember member = mxObject.getMember(context, attributeName);
            Object value = member.getValue(context);
            try {
                writePrimitive(xsw, dataAttribute.getExposedName(), value, dataAttribute.getIsOptional(), dataAttribute.getIsNillable());
            } catch (CannotBeNullException ex) {
                throwException(mxObject, dataAttribute, operationName);
            }
        }
    }

    private void throwException(IDravivoObject mxObject, ModelDataAttribute dataAttribute, String operationName) throws WebserviceException {
        String errorMessage = String.format("Attribute '%s' is neither optional nor nillable but mapped value '%s.%s' is null for operation '%s'",
                dataAttribute.getExposedName(), mxObject.getType(), dataAttribute.getAttribute(), operationName);
        // No cause is attached because the CannotBeNullException carries nothing beyond the fact
        // of the null.
        throw new WebserviceException("Server", errorMessage, null);
    }

    private void writeAssociation(XMLStreamWriterWrapper xsw, IContext context,
            IDravivoObject mxObject, ModelDataAssociation dataAssociation, String operationName)
            throws WebserviceException, XMLStreamException {

        final String associationName = dataAssociation.getAssociation();

        try {

            // The association may actually be a member containing one id or a list of ids.
            // If so, we retrieve the ids and write those, otherwise we retrieve the objects by path.

            boolean hasMember = mxObject.getMembers(context).containsKey(associationName);
            if (hasMember) {

                // Only a single identifier or a list of identifiers produces output; a null value
                // or any other type writes nothing for this association.
                Object value = mxObject.getValue(context, associationName);
                IDravivoObjectMember member = mxObject.getMember(context, associationName);

                if (value != null) {
                    if (value instanceof IDravivoIdentifier) {
                        IDravivoIdentifier id = (IDravivoIdentifier) value;
                        // The member's referenceType supplies the entity name for the child
                        // object, which writeAttribute needs for its file-document check.
                        DravivoObjectReference reference = (DravivoObjectReference) member;
                        if (!optimizedOutput) xsw.writeStartElement(dataAssociation.getExposedName());
                        // If retrieveId returns no object, writeObject writes nothing. Unless
                        // output is optimized, an empty wrapper element still appears.
                        writeObject(xsw, context, integration.core().retrieveId(context, id), dataAssociation.getChildMembers(), dataAssociation.getExposedItemName(), reference.referenceType(), operationName);
                        if (!optimizedOutput) xsw.writeEndElement();

                    } else if (value instanceof List) {

                        DravivoObjectReferenceSet reference = (DravivoObjectReferenceSet) member;
                        List<IDravivoIdentifier> idList = (List<IDravivoIdentifier>) value;

                        // An empty id list writes no wrapper at all, unlike the single-reference
                        // case above.
                        if (idList.size() > 0) {
                            if (!optimizedOutput) xsw.writeStartElement(dataAssociation.getExposedName());
                            // The double cast through a raw List lets the retrieved list be
                            // treated as IDravivoObject elements.
                            List<IDravivoObject> objects = (List<IDravivoObject>) (List) integration.core().retrieveIdList(context, idList);
                            for (IDravivoObject object : objects) {
                                writeObject(xsw, context, object, dataAssociation.getChildMembers(), dataAssociation.getExposedItemName(), reference.referenceType(), operationName);
                            }
                            if (!optimizedOutput) xsw.writeEndElement();
                        }
                    }
                }

            } else {

                // In this path-based branch the child entity name comes from the association's
                // parent in the metamodel rather than from a member reference.
                IMetaAssociation metaAssociation = integration.core().getMetaAssociation(associationName);

                List<IDravivoObject> objects = (List<IDravivoObject>) integration.core().retrieveByPath(context, mxObject, associationName);
                // As with id lists, no objects means no wrapper element.
                if (objects.size() > 0) {
                    if (!optimizedOutput) xsw.writeStartElement(dataAssociation.getExposedName());

                    for (IDravivoObject object : objects) {
                        writeObject(xsw, context, object, dataAssociation.getChildMembers(), dataAssociation.getExposedItemName(), metaAssociation.getParent().getName(), operationName);
                    }
                    if (!optimizedOutput) xsw.writeEndElement();
                }
            }

        } catch (CoreException ex) {
            // Any CoreException raised while retrieving by id or by path ends the whole response
            // with this fault.
            throw new WebserviceException("Server", "Error while retrieving associated objects for constructing the result", ex);
        }
    }

    /**
     * A null value with both flags set is simply omitted, because optional is checked first. A
     * non-optional nillable null becomes an empty element with xsi:nil="true". Otherwise
     * CannotBeNullException is thrown for the caller to report.
     */
    void writePrimitive(XMLStreamWriterWrapper xsw, String elementName,
                        Object value, boolean isOptional, boolean isNillable)
            throws CannotBeNullException {

        if (value == null) {
            if (isOptional) return;
            if (!isNillable) throw new CannotBeNullException();
            xsw.writeStartElement(elementName);
            xsw.writeAttribute(XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE(), "nil", "true");
            xsw.writeEndElement();
        } else {
            xsw.writeStartElement(elementName);
            // The converted value is closed by AutoCloseableUtil.using once the string is built.
            // The Option is read with get, so this path expects value to convert to a
            // PrimitiveValue.
            String primitiveValueStr = (String) AutoCloseableUtil.using(PrimitiveValue$.MODULE$.apply(value),
                    optionPV -> mkString((PrimitiveValue) ((Option) optionPV).get(), integration.roundingMode()));
            // Only String values are wrapped in CDATA sections; other values are written as
            // escaped character text.
            if (value instanceof String) {
                writeStringWithCdata(xsw, primitiveValueStr);
            } else {
                xsw.writeCharacters(primitiveValueStr);
            }
            xsw.writeEndElement();
        }
    }

    /** A decimal rounded with the rounding mode, a date in the XML dateTime form (UTC), any other value as its text. */
    private static String mkString(PrimitiveValue value, scala.Enumeration.Value roundingMode) {
        // The integration's rounding mode applies to every decimal in the response.
        if (value instanceof DecimalValue) return NumericFormatter.formatDecimal(((DecimalValue) value).value(), -1, -1, roundingMode);
        if (value instanceof DateTimeValue) return DravivoValueUtil.formatDateTime((DateTimeValue) value, ModelXmlPrimitiveType.DATETIME);
        return value.mkString();
    }

    private void writeStringWithCdata(XMLStreamWriterWrapper xsw, String primitiveValueStr) {
        // Each section ends after the "]]" of a "]]>", so the next one starts with its ">" and no
        // section holds a close marker.
        int start = 0;
        int index;
        // For "a]]>b" the match is at index 1, so the first section is "a]]" and start moves to 3.
        // The final section then holds ">b", and neither section contains a close marker.
        while ((index = primitiveValueStr.indexOf("]]>", start)) != -1) {
            xsw.writeCData(primitiveValueStr.substring(start, index + 2));
            start = index + 2;
        }
        // This always runs, so an empty string still produces one empty CDATA section.
        xsw.writeCData(primitiveValueStr.substring(start));
    }

    /**
     * The element name is always "Contents", whatever the attribute's exposed name. The null
     * handling mirrors writePrimitive: optional first, then nillable, otherwise
     * CannotBeNullException.
     */
    private void writeFileContents(XMLStreamWriterWrapper xsw,
                                   IContext context,
                                   IDravivoObject fileDocument,
                                   boolean optional,
                                   boolean nillable)
            throws WebserviceException, CannotBeNullException {

        try {
            // HasContents is read as a Boolean and unboxed; false means the document has no stored
            // file.
            boolean missingContents = !(Boolean) fileDocument.getValue(context, "HasContents");
            if (missingContents) {
                if (optional) {
                    return;
                } else if (!nillable) {
                    throw new CannotBeNullException();
                } else {
                    // No content in FileDoc and the element is nillable
                    xsw.writeStartElement("Contents");
                    xsw.writeAttribute(XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE(), "nil", "true");
                    xsw.writeEndElement();
                }
            } else {
                xsw.writeStartElement("Contents");
                // Try-with-resources closes the content stream even when encoding fails. The whole
                // file is encoded into one base64 string before it is written.
                try (InputStream inputStream = integration.core().getFileDocumentContent(context, fileDocument)) {
                    xsw.writeCharacters(new InputStreamUtil.RichInputStream(inputStream).toBase64String());
                }
                xsw.writeEndElement();
            }
        } catch (IOException ex) {
            // IOException from reading or from closing the stream both end up as this Server
            // fault.
            throw new WebserviceException("Server", "Error reading binary data from FileDocument", ex);
        }

    }
}
