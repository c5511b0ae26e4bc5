/*
 * Serializes a microflow result as a SOAP envelope onto the response's output stream.
 * writeResponse opens the envelope and body, writeResult picks between list and single, object and
 * plain value, and writeObject walks the mapping members. Attributes go to writeAttribute, and
 * associations go to writeAssociation, which recurses into writeObject for each associated object.
 * Plain values go through writeValue, strings as CDATA sections, and file document contents are
 * streamed as base64 text. Each method matches its own startElement with an endElement, and null
 * objects or values produce no element at all.
 */
package com.dravivo;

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

public class SoapResponseWriter
{
	/**
	 * Taken from the response once, at construction; every response written by this instance goes
	 * to this stream.
	 */
	private final OutputStream outputStream;
	private final LocalComponent component;
	private final ILogNode logger;

	public SoapResponseWriter(LocalComponent component, IMxRuntimeResponse response) throws IOException
	{
		this.component = component;
		this.outputStream = response.getOutputStream();
		this.logger = component.core().getLogger(IntegrationConstants.WebServicesLogNodeName());
	}

	public void writeResponse(IContext context, Object result, ModelPublishedOperation operation, String targetNamespace) throws WebserviceException
	{
		String operationName = operation.getName();
		try
		{
			boolean logEnabled = logger.isTraceEnabled();
			// A new stream writer comes from a fresh factory for each response; a factory setup
			// failure surfaces as FactoryConfigurationError and is caught below.
			SoapXmlWriter writer = new SoapXmlWriter(logEnabled, logger, operationName, XMLOutputFactory.newInstance().createXMLStreamWriter(outputStream));
			writer.startDocument();

			{
				writer.startElement("soap:Envelope");
				// The prefixes are declared on the Envelope, so the tns prefix used by the result
				// elements resolves against the service's target namespace.
				writer.writeNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
				writer.writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
				writer.writeNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/");
				writer.writeNamespace("tns", targetNamespace);
				writer.startElement("soap:Body");
				// The return type comes from the operation's microflow, not from the result, so a
				// null result still selects the right branch in writeResult.
				writeResult(writer, context, result, operationName, operation.getReturnElementName(), component.core().getReturnType(operation.getMicroflow()),
						operation.getReturnMembers());
				// Closes Body, then Envelope, matching the two opens above.
				writer.endElement();
				writer.endElement();
			}

			writer.endDocument();
			writer.flush();
		}
		catch (XMLStreamException e)
		{
			// Stream errors become a Server fault that names the operation.
			throw new WebserviceException("Server", String.format("Error writing xml to stream for operation '%s'", operationName), e);
		}
		catch (FactoryConfigurationError e)
		{
			throw new WebserviceException("Server", "Trouble creating xmlstream factory", e);
		}
	}

	private void writeResult(SoapXmlWriter writer, IContext context, Object result,
			String operationName, String returnElementName, IDataType returnType, List<ModelDataMember> exportMappingMembers) throws WebserviceException, XMLStreamException
	{
		// The wrapper is named after the operation, e.g. operation "GetOrders" gives
		// "tns:GetOrdersResponse"; it is written even when the result is null.
		writer.startElement("tns:" + operationName + "Response");
		// A null list result falls through to the single-value branch, where writeObject or
		// writeValue ignores the null, leaving the wrapper empty.
		if (returnType.isList() && result != null)
		{
			if (returnType.isDravivoObject())
			{
				// Every object in the list is written under the same element name with the same
				// mapping members and object type.
				List<IDravivoObject> objects = (List<IDravivoObject>) result;
				for (IDravivoObject object : objects)
					writeObject(writer, context, object, exportMappingMembers, returnElementName, returnType.getObjectType());
			}
			else
			{
				// Each list item becomes its own element; null items are skipped by writeValue.
				List objects = (List) result;
				for (Object value : objects)
					writeValue(writer, returnElementName, value);
			}
		}
		else
		{
			if (returnType.isDravivoObject())
			{
				writeObject(writer, context, (IDravivoObject) result, exportMappingMembers, returnElementName, returnType.getObjectType());
			}
			else
			{
				writeValue(writer, returnElementName, result);
			}
		}
		writer.endElement();
	}

	private void writeObject(SoapXmlWriter writer, IContext context, IDravivoObject object, List<ModelDataMember> exportMappingMembers,
			String exportMappingRootElementName, String objectType) throws WebserviceException, XMLStreamException
	{
		// A null object writes nothing, not even an empty root element.
		if (object == null)
			return;

		writer.startElement(exportMappingRootElementName);
		// Members are written in mapping order; a member that is neither an attribute nor an
		// association is skipped.
		for (ModelDataMember dataMember : exportMappingMembers)
		{
			if (dataMember instanceof ModelDataAttribute)
			{
				writeAttribute(writer, context, object, objectType, (ModelDataAttribute) dataMember);
			}
			else if (dataMember instanceof ModelDataAssociation)
			{
				writeAssociation(writer, context, object, (ModelDataAssociation) dataMember);
			}
		}
		writer.endElement();
	}

	private void writeAttribute(SoapXmlWriter writer, IContext context, IDravivoObject object, String objectType, ModelDataAttribute dataAttribute)
			throws WebserviceException
	{
		String attributeName = Paths.getAttributeName(dataAttribute.getAttribute());
		// For file documents the Contents attribute is not read as a value; the HasContents flag
		// decides whether binary content is streamed.
		if (component.core().isSubClassOf("System.FileDocument", objectType) && "Contents".equals(attributeName))
		{
			Boolean hasContents = (Boolean) object.getValue(context, "HasContents");
			// Missing contents fail only when the mapping is not optional; optional missing
			// contents write no element.
			if (!hasContents && !dataAttribute.getIsOptional())
				throw new WebserviceException("Server", "Attribute '" + dataAttribute.getElementName() + "' is not optional but mapped value '"
						+ object.getType() + "." + dataAttribute.getAttribute() + "' is null");

			if (hasContents)
			{
				writeFileContents(writer, context, object);
			}
		}
		else
		{
			IDravivoObjectMember<?> attribute = object.getMember(context, attributeName);
			Object value = attribute.getValue(context);
			boolean isString = attribute instanceof DravivoString;
			// String members never count as required, so a null string does not raise an error
			// here.
			boolean required = !isString && !dataAttribute.getIsOptional();
			if (value == null && required)
			{
				throw new WebserviceException("Server", "Attribute '" + dataAttribute.getElementName() + "' is not optional but mapped value '"
						+ object.getType() + "." + dataAttribute.getAttribute() + "' is null");
			}
			else
			{
				// A null string whose mapping is not optional becomes "", so writeValue emits an
				// empty element; an optional null string writes nothing.
				if (value == null && isString && !dataAttribute.getIsOptional())
					value = "";

				writeValue(writer, dataAttribute.getElementName(), value);
			}
		}
	}

	private void writeAssociation(SoapXmlWriter writer, IContext context, IDravivoObject object, ModelDataAssociation dataAssociation) throws WebserviceException,
			XMLStreamException
	{
		try
		{

			String associationName = dataAssociation.getAssociation();
			// A member with the association's name is read directly from the object; otherwise the
			// associated objects are fetched by path through the core.
			if (object.getMembers(context).containsKey(associationName))
			{
				Object referenceResult = object.getValue(context, associationName);
				IDravivoObjectMember<?> reference = object.getMember(context, associationName);

				// A null reference writes no wrapper element.
				if (referenceResult == null)
				{
					return;
				}
				else
				{
					if (referenceResult instanceof IDravivoIdentifier)
					{
						IDravivoIdentifier id = (IDravivoIdentifier) referenceResult;
						DravivoObjectReference ref = (DravivoObjectReference) reference;

						writer.startElement(dataAssociation.getElementName());
						// The referenced object is retrieved by id and written under the object
						// element name, typed by the reference's own referenceType.
						writeObject(writer, context, component.core().retrieveId(context, id), dataAssociation.getChildMembers(), dataAssociation.getObjectElementName(),
								ref.referenceType());
						writer.endElement();
					}
					else if (referenceResult instanceof List)
					{
						List<IDravivoIdentifier> ids = (List<IDravivoIdentifier>) referenceResult;
						DravivoObjectReferenceSet set = (DravivoObjectReferenceSet) reference;

						// An empty reference set writes no wrapper element; the objects are
						// fetched in one retrieveIdList call.
						if (ids.size() > 0)
						{
							writer.startElement(dataAssociation.getElementName());
							List<IDravivoObject> objects = component.core().retrieveIdList(context, ids);
							for (IDravivoObject obj : objects)
							{
								writeObject(writer, context, obj, dataAssociation.getChildMembers(), dataAssociation.getObjectElementName(), set.referenceType());
							}
							writer.endElement();
						}
					}
				}
			}
			else
			{
				// The meta association supplies the object type for the children: the name of its
				// parent entity.
				IMetaAssociation association = component.core().getMetaAssociation(associationName);
				List<IDravivoObject> results = component.core().retrieveByPath(context, object, associationName);
				// As with reference sets, the wrapper element appears only when at least one
				// object was found.
				if (results.size() > 0)
				{
					writer.startElement(dataAssociation.getElementName());
					// TODO: or order them like they are ordered in a ref set?
					for (IDravivoObject obj : results)
					{
						writeObject(writer, context, obj, dataAssociation.getChildMembers(), dataAssociation.getObjectElementName(), association.getParent().getName());
					}
					writer.endElement();
				}
			}
		}
		catch (CoreException e)
		{
			// Retrieval errors from the core become a Server fault.
			throw new WebserviceException("Server", "Error while retrieving associated objects for constructing the result", e);
		}
	}

	private void writeValue(SoapXmlWriter writer, String elementName, Object value)
	{
		// A null value produces no element.
		if (value == null)
			return;

		writer.startElement(elementName);
		String result = value.toString();

		// Strings go out as CDATA, Dates through DataType.convertDate with a millisecond pattern
		// and the UTC zone, and every other type through toString.
		if (value instanceof String)
		{
			writeString(writer, result);
		}
		else if (value instanceof Date)
			writer.writeText(DataType.convertDate((Date) value, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC"));
		else
			writer.writeText(result);
		writer.endElement();
	}

	private void writeString(SoapXmlWriter writer, String value)
	{
		if (value.contains("]]>"))
		{
			// A value containing "]]>" cannot sit in one CDATA section, so each "]]>" is split
			// after its "]]" and every piece is written as its own section. Example: "a]]>b"
			// becomes the sections "a]]" and ">b".
			int start = 0;
			int index;
			while ((index = value.indexOf("]]>", start)) != -1)
			{
				// The cut falls after "]]", so "]]" ends this section and ">" opens the next.
				// Example: "x]]>]]>y" gives the sections "x]]", ">]]" and ">y".
				writer.writeCData(value.substring(start, index + 2));
				start = index + 2;
			}
			// The remainder is always written, even if it is only ">", as for "a]]>", which gives
			// "a]]" and ">".
			writer.writeCData(value.substring(start));
		}
		else
		{
			writer.writeCData(value);
		}
	}

	private void writeFileContents(SoapXmlWriter writer, IContext context, IDravivoObject object) throws WebserviceException
	{
		try
		{
			writer.startElement("Contents");
			InputStream contents = component.core().getFileDocumentContent(context, object);
			// 1200 is a multiple of 3, so each full buffer encodes to 1600 base64 characters with
			// no padding, and consecutive chunks join into one valid base64 text; only the last
			// chunk may be padded.
			byte[] buffer = new byte[1200];
			int bytesRead;
			try
			{
				// fillBuffer returns a full buffer except at the end of the stream, which keeps
				// padding out of the middle of the text.
				while ((bytesRead = fillBuffer(contents, buffer)) > 0)
				{
					String base64 = Base64Utils.encode(buffer, 0, bytesRead);
					writer.writeText(base64);
				}
			}
			finally
			{
				// The content stream is closed even when encoding or writing fails.
				contents.close();
			}
			// The element is closed only after all content was read successfully.
			writer.endElement();
		}
		catch (IOException e)
		{
			// Read failures become a Server fault.
			throw new WebserviceException("Server", "Error reading binary data from FileDocument", e);
		}
	}

	private static int fillBuffer(InputStream in, byte[] buffer) throws IOException
	{
		// Keeps reading until the buffer is full or the stream ends. Example: reads of 500 and
		// then 700 bytes return 1200; the result is 0 only when the stream was already at its end.
		int total = 0;
		int n;
		while (total < buffer.length && (n = in.read(buffer, total, buffer.length - total)) != -1)
			total += n;
		return total;
	}
}
