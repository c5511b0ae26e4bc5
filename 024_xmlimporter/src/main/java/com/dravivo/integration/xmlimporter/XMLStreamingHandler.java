package com.dravivo.integration.xmlimporter;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.integration.internal.InternalIntegration;
import com.dravivo.integration.model.importmappings.ModelImportMapping;
import com.dravivo.integration.model.mappings.ModelObjectMappingElement;
import com.dravivo.integration.xmlimporter.handlers.ObjectHandler;
import com.dravivo.integration.xmlimporter.handlers.ObjectImportInfo;
import com.dravivo.integration.xmlimporter.mapping.Element;
import com.dravivo.integration.xmlimporter.mapping.ObjectElement;
import com.dravivo.integration.xmlimporter.mapping.ValueElement;
import com.dravivo.integration.xmlimporter.mapping.XMLMappingCollection;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.DravivoException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Handles sax events and orchestrates updating and creating of mendixobjects
 */
public class XMLStreamingHandler extends DefaultHandler2
{
	private final ILogNode logger;
	private final IContext context;
	private static final String EXTENSION_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
	private String extensionTypeQAttributeName;
	private StringBuilder dataElementContent;
	private final PathBuilder currentXMLPath;

	private final XMLMappingCollection definitionCollection;
	private final Map<String, String> prefixUriMap = Maps.newHashMap();

	private final Set<String> nillableElements = Sets.newHashSet();

	private final ObjectHandler objectHandler;
	private final boolean useValidation;

	private final boolean storeResultInVariable;
	private final boolean hasListReturnValue;

	private final String rootElementPath;
	private Object resultValue;

	private boolean mustLimit;

	private int countOfRootObjects;
	private int limit;

	/**
	 * Constructs a new XMLStreamingHandler which works a single xml file
	 *
	 * @param integration Integration reference
	 * @param context Context reference
	 * @param mapping Mapping to import with
	 * @param listRoot Dravivo object passed on to the object handler (optional)
	 * @param useValidation Whether the to-be imported xml has to be validated or not
	 * @param storeResultInVariable Whether the resulting object(s) have to be set on the action parameter
	 * @param limit Maximum number of objects to import
	 * @param hasListReturnValue Whether the action parameter is a list of objects or a single object
	 */
	public XMLStreamingHandler(InternalIntegration integration, IContext context, ModelImportMapping mapping,
			IDravivoObject listRoot, boolean useValidation, boolean storeResultInVariable, int limit, boolean hasListReturnValue)
	{
		this.context = context;
		this.logger = integration.core().getLogger(XmlImporter.LOG_NODE_XML_IMPORTER);
		this.useValidation = useValidation;
		this.storeResultInVariable = storeResultInVariable;
		this.hasListReturnValue = hasListReturnValue;

		if (hasListReturnValue)
		{
			this.resultValue = new ArrayList<IDravivoObject>();
		}

		// The first mapping element is taken as the root; the mapping must have at least one
		// element and it must be an object element. Results are collected only for elements whose
		// path equals this one, ignoring case.
		this.rootElementPath = ((ModelObjectMappingElement) mapping.getElements().get(0)).getPath();
		this.dataElementContent = new StringBuilder();
		this.definitionCollection = new XMLMappingCollection(mapping, useValidation);
		this.objectHandler = new ObjectHandler(integration, context, listRoot, definitionCollection.useTransaction(),
				useValidation, logger);
		this.currentXMLPath = new PathBuilder(definitionCollection.getBaseTypesByElementPath(), useValidation);

		// A limit of zero or less means no limit, and a limit is only applied when results are
		// stored in the variable.
		if (limit > 0 && storeResultInVariable)
		{
			this.limit = limit;
			this.mustLimit = true;
		}

		if (logger.isTraceEnabled())
		{
			StringBuilder msg = new StringBuilder("Available mapping elements: \n");
			for(Map.Entry<String, Element> entry : definitionCollection.getMappingElements().entrySet())
			{
				msg.append("\n\t").append(entry.getKey()).append(" maps to ");
				Element element = entry.getValue();
				if (element instanceof ObjectElement)
				{
					msg.append("object '").append(((ObjectElement) element).entityName()).append("'");
				}
				else if (element instanceof ValueElement)
				{
					msg.append("member '").append(((ValueElement) element).connectedTo()).append("'");
				}
			}
			logger.trace(msg.toString());
		}
	}

	/**
	 * Parses the current found characters and adds them to a new string to be used later on
	 */
	@Override
	public void characters(char[] ch, int start, int length)
	{
		// SAX may deliver one element's text over several calls, so text accumulates here until
		// the next endElement resets the buffer.
		if(ch != null && length >= 0 && start + length - 1 <= ch.length)
		{
			dataElementContent.append(ch, start, length);
		}
	}

	/**
	 * Gets called for namespace prefix declarations.
	 * used to find the extension namespace
	 */
	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException
	{
		// Kept so prefixed xsi:type values such as "ns1:Address" can be resolved to a namespace
		// URI in updateXMLPath.
		prefixUriMap.put(prefix, uri);

		if (EXTENSION_NAMESPACE.equals(uri))
		{
			// Attributes are looked up by qualified name, so this holds e.g. "xsi:type" for
			// whichever prefix is bound to the schema-instance namespace. A later declaration
			// overwrites it.
			extensionTypeQAttributeName = prefix + ":type";
		}
	}

	/**
	 * Invoked for every startelement found in the xml
	 * Updates the xmlpath and creates mapped dravivo objects
	 */
	@Override
	public void startElement(final String uri, final String localName,
			final String qName, final Attributes atts)
					throws SAXException
	{
		try
		{
			// At the top of a WSDL document, envelope and body are left out of the path, so the
			// body's children become path roots. A header is added under the fixed name "header"
			// with an empty URI.
			if (definitionCollection.isWSDLMapping() && currentXMLPath.length() == 0)
			{
				// assumption that any of Envelope, header, body are the document root
				// only handles header, and only if immediately inside the root
				String qName_lowercase = qName.toLowerCase(Locale.ENGLISH);
				if (qName_lowercase.endsWith(":envelope") || qName_lowercase.endsWith(":body")) return;
				if (qName_lowercase.endsWith(":header"))
				{
					updateXMLPath("", "header", atts);
					updateNillableElements(atts);
					return;
				}
			}
			updateXMLPath(uri, qName, atts);
			updateNillableElements(atts);

			String textualPath = currentXMLPath.toString();

			if(definitionCollection.hasPathElement(textualPath))
			{
				if (logger.isTraceEnabled()) logger.trace("Mapping definition found for xml path '" + textualPath + "'");
				Element element = definitionCollection.getMappingByPath(textualPath);

				ObjectImportInfo objInfo = objectHandler.getLastObjectImportInfo();

				// Nested object mappings under a temporary object get their own temporary info, so
				// their values are not written into the parent's.
				if (objInfo != null && objInfo.isTemporary() && element instanceof ObjectElement)
				{
					//If we already have a temporary object but we have an element
					// mapping, create another temporary object which we can store data in.
					objectHandler.setLastObjectImportInfo(objectHandler.getObjectImportInfo(objInfo));
				}

				if (element instanceof ObjectElement)
				{
					objectHandler.startElement((ObjectElement) element);
				}
			}
			// Attributes are mapped after the element's object is started, so their values land on
			// that object.
			mapAttributes(atts);
		}
		catch (DravivoException e)
		{
			throw new SAXException("Error creating temporary object", e);
		}
	}

	/*
	 * Updates current path
	 */
	private void updateXMLPath(String uri, String localName, Attributes atts)
	{
		// An explicit xsi:type always wins over the base-type lookup below.
		String type = atts.getValue(extensionTypeQAttributeName);

		if (type == null)
		{
			PathBuilder copy = currentXMLPath.clone();
			copy.append(uri, localName, type, null, null, atts);
			String copyPath = copy.toString();

			// If the untyped path is unmapped, any base-type key ending with the local name
			// matches, ignoring case. "Item" also matches ".../OrderItem", and the last match in
			// iteration order wins.
			if (!definitionCollection.hasPathElement(copyPath))
			{
				for (String key : definitionCollection.getBaseTypesByElementPath().keySet())
				{
					if (key.toLowerCase().endsWith(localName.toLowerCase()))
						type = definitionCollection.getBaseTypesByElementPath().get(key);
				}
			}
		}

		// Splits "ns1:Address" into prefix "ns1", resolved to a URI, and type "Address". An
		// undeclared prefix yields a null URI.
		if(type != null && type.lastIndexOf(':') != -1)
		{
			int indexOfLastColon = type.lastIndexOf(':');
			String prefixUri = prefixUriMap.get(type.substring(0, indexOfLastColon));
			String extensionType = type.substring(indexOfLastColon+1);
			currentXMLPath.append(uri, localName, type, extensionType, prefixUri, atts);
		}
		else
		{
			currentXMLPath.append(uri, localName, type, null, null, atts);
		}

		if (logger.isTraceEnabled()) logger.trace("Added to xmlpath: '" + uri + "' '" + localName + "'");
	}

	private void updateNillableElements(Attributes attr)
	{
		// detects xsi:nil via the xml attributes
		String nil = attr.getValue("http://www.w3.org/2001/XMLSchema-instance", "nil");
		// Only "true" in any case marks nil; "1" or a missing attribute does not.
		boolean isNillable = Boolean.parseBoolean(nil);
		if (isNillable) nillableElements.add(currentXMLPath.toString());
	}

	private void mapAttributes(Attributes attr)
	{
		for (int i = 0; i < attr.getLength(); ++i)
		{
			String atr = attr.getQName(i);
			String value = attr.getValue(i);

			// Each attribute is pushed as a child step of the element's path, mapped, then trimmed
			// off, so the path is back at the element after the loop.
			updateXMLPath(attr.getURI(i), atr, attr);

			String currentXPath = currentXMLPath.toString();

			String cleanValue = value.trim();
			ObjectImportInfo objInfo = objectHandler.getLastObjectImportInfo();
			if (objInfo != null)
			{
				objInfo.parseAndAddElementValue(context, currentXPath, cleanValue, useValidation, definitionCollection.useTransaction());
			}

			currentXMLPath.trim();
		}
	}

	/**
	 * Invoked for every endelement found in the xml
	 * Updates the xmlpath, adds the content of the element to the current dravivo object
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		// The path is read before trimming, so it still ends with the closing element.
		String fullPath = currentXMLPath.toString();
		// test for empty string must always return false as fail-safe
		boolean isNillable = fullPath.isEmpty() ? false : nillableElements.remove(fullPath);
		String content = isNillable ? null : dataElementContent.toString().trim();

		if (logger.isTraceEnabled())
			logger.trace("Endelement encountered for " + fullPath + " with content " + content + " (localName: " + localName + ")");

		currentXMLPath.trim();
		// A fresh buffer makes the next element start with no text.
		dataElementContent = new StringBuilder();

		ObjectImportInfo objInfo = objectHandler.getLastObjectImportInfo();

		if (objInfo != null)
		{
			objInfo.parseAndAddElementValue(context, fullPath, content, useValidation, definitionCollection.useTransaction());
		}

		if(definitionCollection.hasPathElement(fullPath))
		{
			handleElement(objInfo, content, fullPath, isNillable);
		}

		// The count rises only when an end tag leaves the object stack empty, i.e. a top-level
		// object was closed. With limit 2 the parse is aborted right after the second one, and
		// since endDocument is then not reached, the remaining objects are committed first.
		if (mustLimit && objInfo != null && !objectHandler.hasObjectInStack() && ++countOfRootObjects == limit)
		{
			objectHandler.finish();
			throw new LimitSAXException();
		}
	}

	private void handleElement(ObjectImportInfo objectInfo, String content, String path, boolean nillable) throws SAXException
	{
		Element helement = definitionCollection.getMappingByPath(path);

		if (helement instanceof ObjectElement)
		{
			ObjectImportInfo info = objectHandler.endObjectElement(path, objectInfo,
					(ObjectElement) helement, content, nillable);
			// In list mode null objects are skipped; in single mode each root object overwrites
			// the previous, so the last one is returned.
			if (this.storeResultInVariable && path.equalsIgnoreCase(this.rootElementPath))
			{
				if (this.hasListReturnValue)
				{
					if (info.dravivoObject() != null)
						((List<IDravivoObject>)resultValue).add(info.dravivoObject());
				}
				else
					resultValue = info.dravivoObject();
			}
		}
		//We do nothing in case of value elements.
	}

	/**
	 * Invoked when xml parsing has finished
	 * Commits all remaining objects
	 */
	@Override
	public void endDocument() throws SAXException
	{
		objectHandler.finish();
	}

	/**
	 * @return Returns the resulting object or list of objects
	 */
	public Object getResultValue()
	{
		return resultValue;
	}
}
