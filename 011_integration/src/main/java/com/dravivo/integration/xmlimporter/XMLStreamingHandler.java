/*
 * A SAX handler that imports an XML stream into objects described by an import mapping. Each start
 * tag pushes a segment onto a PathBuilder path, and the joined path is looked up in the mapping
 * collection. Object paths start an object through ObjectHandler, while attribute values, and at
 * each end tag the trimmed element text, go to the most recent object import info under the
 * current path. Objects ending at the mapping's root path are collected as the result, either in a
 * list or as a single value, and an optional limit can stop parsing early.
 */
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

public class XMLStreamingHandler extends DefaultHandler2 {

	private final ILogNode									logger;
	private final IContext									context;

	private static final String								EXTENSION_NAMESPACE				= "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * Qualified name of the xsi:type attribute, built from whatever prefix the document binds to
	 * the schema-instance namespace; it stays null until such a binding is seen.
	 */
	private String											extensionTypeQAttributeName;

	/**
	 * Collects the text of the current element across characters() callbacks and is replaced with
	 * a new buffer at each end tag.
	 */
	private StringBuilder									dataElementContent;
	private final PathBuilder								currentXMLPath;
	private final XMLMappingCollection						definitionCollection;
	private final Map<String, String>						prefixUriMap					= Maps.newHashMap();
	/**
	 * Paths of elements that carry xsi:nil="true"; each entry is removed when its element ends,
	 * giving that element a null value.
	 */
	private final Set<String>								nillableElements				= Sets.newHashSet();

	private final ObjectHandler								objectHandler;

	private final boolean									useValidation;
	private final boolean									storeResultInVariable;
	private final boolean									hasListReturnValue;
	private final String									rootElementPath;
	/**
	 * A list when hasListReturnValue is set, otherwise null until a root object ends.
	 */
	private Object											resultValue;

	private boolean											mustLimit;
	private int												countOfRootObjects;
	private int												limit;

	public XMLStreamingHandler(InternalIntegration integration, IContext context, ModelImportMapping mapping, IDravivoObject sourceObject, boolean useValidation, boolean storeResultInVariable, int limit, boolean hasListReturnValue) {
		this.context = context;
		this.logger = integration.core().getLogger("XmlImporter");
		this.useValidation = useValidation;
		this.storeResultInVariable = storeResultInVariable;
		this.hasListReturnValue = hasListReturnValue;
		if (this.hasListReturnValue) {
			this.resultValue = new ArrayList<IDravivoObject>();
		}
		// The first mapping element is taken as the root, and its path is compared with each ended
		// object path to decide what goes into the result.
		this.rootElementPath = ((ModelObjectMappingElement) mapping.getElements().get(0)).getPath();
		this.dataElementContent = new StringBuilder();
		this.definitionCollection = new XMLMappingCollection(mapping, useValidation); 
		this.objectHandler = new ObjectHandler(integration, context, sourceObject, definitionCollection.mustUseSubtransactionsForMicroflows(), useValidation, logger);
		this.currentXMLPath = new PathBuilder(definitionCollection.getBaseTypesByElementPath(), useValidation);
		// Limiting applies only when the result is stored and limit is positive; otherwise
		// mustLimit stays false and no count is checked.
		if (limit > 0 && storeResultInVariable) {
			this.limit = limit;
			this.mustLimit = true;
		}

		if (logger.isTraceEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Available mapping elements: ").append("\n");

			for (Map.Entry<String, Element> elementsByPathEntry : definitionCollection.getMappingElements().entrySet()) {
				sb.append("\n").append("\t").append(elementsByPathEntry.getKey()).append(" maps to ");
				Element element = elementsByPathEntry.getValue();

				if (element instanceof ObjectElement)
					sb.append("object ").append("'").append(((ObjectElement) element).entityName()).append("'");
				else if (element instanceof ValueElement)
					sb.append("member '").append(((ValueElement) element).connectedTo()).append("'");
			}

			logger.trace(sb.toString());
		}
	}

	/**
	 * SAX may deliver one element's text in several chunks, so the chunks are appended here and
	 * read only at the end tag.
	 */
	public void characters(char[] ch, int start, int length) {
		if (ch != null && length >= 0) {
			if (start + length - 1 <= ch.length) {
				dataElementContent.append(ch, start, length);
			}
		}
	}
	
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		prefixUriMap.put(prefix, uri);
		// Remembers the prefix bound to the schema-instance namespace, so prefix "xsi" gives
		// "xsi:type", which addXMLPath uses to read type attributes.
		if (EXTENSION_NAMESPACE.equals(uri))
			this.extensionTypeQAttributeName = prefix + ":type";
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		try {
			if (definitionCollection.isWSDLMapping()) {
				// This applies only at the top of the path. SOAP envelope and body tags are not
				// pushed, so mapping paths start at the body's content, and a header tag is pushed
				// as a plain "header" segment with no namespace. Matching uses the lowercased
				// suffix, so any prefix is accepted.
				if (currentXMLPath.length() == 0) {
					String qNameActual = qName.toLowerCase(Locale.ENGLISH);
	
					if (qNameActual.endsWith(":envelope")) {
						return;
					}
					
					if (qNameActual.endsWith(":body")) {
						return;
					}
					
					if (qNameActual.endsWith(":header")) {
						qName = "header";
						uri = "";
						addXMLPath(uri, qName, attributes);
						updateNillableElements(attributes);
						return;
					}
				}
			}
			
			addXMLPath(uri, qName, attributes);
			updateNillableElements(attributes);

			String currentPath = currentXMLPath.toString();			
			
			// Check if the current path is mapped to a parser mapping element
			if (definitionCollection.hasPathElement(currentPath)) {
				if (logger.isTraceEnabled()) {
					logger.trace("Mapping definition found for xml path '" + currentPath + "'");
				}

				Element element = definitionCollection.getMappingByPath(currentPath);
				ObjectImportInfo info = objectHandler.getLastObjectImportInfo();

				// Support for multiple objects or tags with an XML element instead of a
				// separate object for every different element
				if (info != null && info.isTemporary() && (element instanceof ObjectElement)) {
					info = objectHandler.getObject(info);
					objectHandler.setLastObjectImportInfo(info);
				}

				if (element instanceof ObjectElement) {
					objectHandler.startElement((ObjectElement) element);
				}
			}

			// Attributes are mapped after the element's own object, if any, has been started, so
			// their values go to that object's import info.
			mapAttributes(attributes);
		}
		catch (DravivoException e) {
			throw new SAXException("Error creating temporary object", e);
		}
	}
	
	private void addXMLPath(String namespace, String xmlPathPart, Attributes attributes) {
		// Reads xsi:type, such as "tns:Order", and resolves its prefix through the prefixes seen
		// so far; a value without a colon is passed on with no type namespace.
		String typeAttributeValue = attributes.getValue(extensionTypeQAttributeName);

		if (typeAttributeValue != null && typeAttributeValue.lastIndexOf(':') != -1) {
			int delimiterIndex = typeAttributeValue.lastIndexOf(':');
			String typeNamespacePrefix = typeAttributeValue.substring(0, delimiterIndex);
			String typeNamespace = prefixUriMap.get(typeNamespacePrefix);
			String typeDefinitionName = typeAttributeValue.substring(delimiterIndex + 1);

			currentXMLPath.append(namespace, xmlPathPart, typeAttributeValue, typeDefinitionName, typeNamespace, attributes);
		}
		else {
			currentXMLPath.append(namespace, xmlPathPart, typeAttributeValue, null, null, attributes);
		}
		
		if (logger.isTraceEnabled()) {
			logger.trace("Added to xmlpath: '" + namespace + "' '" + xmlPathPart + "'");
		}
	}
	
	private void updateNillableElements(Attributes attributes) {
		String nilValue = attributes.getValue("http://www.w3.org/2001/XMLSchema-instance", "nil");
		boolean nil = Boolean.parseBoolean(nilValue);
		
		if (nil) {
			// Recorded under the full path including this element, which endElement looks up
			// before trimming.
			nillableElements.add(currentXMLPath.toString());
		}
	}

	/**
	 * Treats each attribute as a child path segment: its name is pushed, the trimmed value is
	 * offered to the current object info under that path, and the segment is popped again, so the
	 * element's path is unchanged afterwards.
	 */
	private void mapAttributes(Attributes attributes) {
		for (int j = 0; j < attributes.getLength(); j++) {
			String qName = attributes.getQName(j);
			String value = attributes.getValue(j);
			
			addXMLPath(attributes.getURI(j), qName, attributes);

			String currentPath = currentXMLPath.toString();
			String rValue = value.trim();
			ObjectImportInfo info = objectHandler.getLastObjectImportInfo();

			if (info != null)
				info.parseAndAddElementValue(context, currentPath, rValue, useValidation, definitionCollection.mustUseSubtransactionsForMicroflows());
			
			currentXMLPath.trim();
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The path still includes the ending element here, because it is read before trim() pops
		// the segment. An empty path arises for a SOAP envelope or body, which were never pushed,
		// and is never treated as nil.
		String currentPath = currentXMLPath.toString();
		boolean nilled = currentPath.isEmpty() ? false : nillableElements.remove(currentPath);
		String rValue = nilled ? null : dataElementContent.toString().trim();
		
		if (logger.isTraceEnabled()) {
			logger.trace("Endelement encountered for " + currentPath + " with content " + rValue + " (localName: " + localName + ")");
		}
		
		currentXMLPath.trim();
		// A fresh buffer keeps the next element's value from including this element's text.
		dataElementContent = new StringBuilder();

		ObjectImportInfo info = objectHandler.getLastObjectImportInfo();

		if (info != null) {
			info.parseAndAddElementValue(context, currentPath, rValue, useValidation, definitionCollection.mustUseSubtransactionsForMicroflows());
		}

		// Allow for multiple objects with the same qName (e.g. repetitive unnamed xml tags). The responsibility is on the user to make sure an object gets ended, otherwise the object can never be pushed to dravivo
		// e.g. an entity MUST have a tag that sets its value
		if (definitionCollection.hasPathElement(currentPath)) {
			handleElement(info, rValue, currentPath, nilled);
		}
		
		// Counts each end tag after which ObjectHandler's stack is empty while an import info
		// exists; when the count reaches the limit, LimitSAXException is thrown to abort the
		// parse, so with a limit of 1 the first such end tag stops parsing.
		if (mustLimit && info != null && !objectHandler.hasObjectInStack()) {
			countOfRootObjects++;

			if (countOfRootObjects == limit) {
				throw new LimitSAXException();
			}
		}
	}

	/**
	 * An object path ends its object through ObjectHandler. When the result is stored and the path
	 * equals the root path, ignoring case, a list result gets each non-null object appended, while
	 * a single result is overwritten, so the last root object wins.
	 */
	private void handleElement(ObjectImportInfo info, String rValue, String currentPath, boolean nilled) throws SAXException {
		Element element = definitionCollection.getMappingByPath(currentPath);
		if (element instanceof ObjectElement) {
			ObjectImportInfo resultObjectImportInfo = objectHandler.endObjectElement(currentPath, info, (ObjectElement) element, rValue, nilled);
			if (this.storeResultInVariable && currentPath.equalsIgnoreCase(this.rootElementPath)) {
				if (this.hasListReturnValue && resultObjectImportInfo.dravivoObject() != null) {
					((List<IDravivoObject>) this.resultValue).add(resultObjectImportInfo.dravivoObject());
				} else if (!this.hasListReturnValue) {
					this.resultValue = resultObjectImportInfo.dravivoObject();
				}
			}
		}
	}

	public void endDocument() throws SAXException {
		this.objectHandler.finish();
	}

	/**
	 * Null when a single result was requested and no object ended at the root path.
	 */
	public Object getResultValue() {
		return resultValue;
	}
}
