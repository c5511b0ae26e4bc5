/*
 * Maps a SAX stream onto Dravivo objects by keeping a slash-free path of the currently open
 * elements in a PathBuilder and looking each path up in an XMLMappingCollection built from the
 * import mapping. On element start, a mapped ObjectElement is passed to ObjectHandler and the
 * element's attributes are offered as values to the current ObjectImportInfo. Text is collected in
 * one shared buffer and, on element end, is handed to that info before the path is handled as a
 * finished object. When requested, finished root objects are kept as the result, and a root-object
 * limit stops parsing early by throwing LimitSAXException after finishing the handler. Otherwise
 * endDocument finishes it.
 */
package com.dravivo.integration.xmlimporter;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.core.component.LocalComponent;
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
 * SAX handler that maps a stream of XML data onto Dravivo objects using an import mapping.
 */

public class XMLStreamingHandler extends DefaultHandler2 {
	private final ILogNode logger;
	private final IContext context;
    
    /**
     * Attributes in this namespace carry xsi:type and xsi:nil; a prefix bound to it decides the
     * qualified name used to read xsi:type.
     */
    private static final String EXTENSION_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

    /**
     * element path building
     */
    private String extensionTypeQAttributeName;
    
    /**
     * data buffers
     */
    private StringBuilder dataElementContent; // this contains all characters until end element
        
    /**
     * for keeping track of what is mapped
     */
    private final PathBuilder currentXMLPath;
    /**
     * Holds the mapping elements keyed by path string, and answers hasPathElement and
     * getMappingByPath for the paths built in currentXMLPath.
     */
    private final XMLMappingCollection definitionCollection;
    /**
     * Filled by startPrefixMapping and read when an xsi:type value's prefix must be turned into a
     * namespace URI.
     */
    private final Map<String, String> prefixUriMap = Maps.newHashMap();
    /**
     * Paths of open elements marked xsi:nil="true", added on start and removed when the same path
     * ends.
     */
    private final Set<String> nillableElements = Sets.newHashSet();
    
    /**
     * for keeping track of what is being imported and processing the parsed data
     */
    private final ObjectHandler objectHandler;
    
    private final boolean useValidation;
    private final boolean storeResultInVariable;
    private final boolean hasListReturnValue;
    /**
     * Path of the first mapping element, compared case-insensitively in handleElement to pick
     * which finished objects become the result.
     */
    private final String rootElementPath;
    /**
     * An ArrayList when hasListReturnValue is set; otherwise the last root object seen, or null.
     */
    private Object resultValue;

    /**
     * For limiting the amount of roots.
     */
    private boolean mustLimit;
    /**
     * Counts root objects closed so far; compared with limit only while mustLimit is true.
     */
    private int countOfRootObjects;
    private int limit;

	
	/**
	 * The definition collection is built before the object handler and path builder because both
	 * are configured from it.
	 */
	public XMLStreamingHandler(LocalComponent component,
                               IContext context,
                               ModelImportMapping mapping,
                               IDravivoObject object,
                               boolean useValidation,
                               boolean storeResultInVariable,
                               int limit,
                               boolean hasListReturnValue) {
	  	this.context = context;
	  	
	  	logger = component.core().getLogger("XmlImporter");
        this.useValidation = useValidation;
        this.storeResultInVariable = storeResultInVariable;
        this.hasListReturnValue = hasListReturnValue;
        if (hasListReturnValue) {
        	// Created up front so handleElement can cast and append without checking for null.
        	this.resultValue = new ArrayList<IDravivoObject>();
        }
        
        // Casts the first mapping element, so a mapping whose first element is not a
        // ModelObjectMappingElement fails here with ClassCastException.
        rootElementPath = ((ModelObjectMappingElement) mapping.getElements().get(0)).getPath();
        dataElementContent = new StringBuilder();

        // Initialize definition collection
        definitionCollection = new XMLMappingCollection(mapping, useValidation);
        
        // Initialize object handler
        objectHandler = new ObjectHandler(component,
        		context,
        		object,
                definitionCollection.mustUseSubtransactionsForMicroflows(),
                useValidation,
                logger);

        // Initialize xml path builder
        currentXMLPath = new PathBuilder(definitionCollection.getBaseTypesByElementPath(), useValidation);
        
        // Set limit (if needed)
        if (limit > 0 && storeResultInVariable) {
        	// Limiting only applies with a positive limit and a stored result. With limit 0, or
        	// with storeResultInVariable false, mustLimit stays false and the whole stream is
        	// imported.
        	this.limit = limit;
        	mustLimit = true;
        }

        
        // The listing is built only at trace level, so the loop costs nothing otherwise.
        if(logger.isTraceEnabled()) {
        	StringBuilder mappingsList = new StringBuilder("Available mapping elements: \n");
	        for(Map.Entry<String, Element> entry: definitionCollection.getMappingElements().entrySet()) {
	        	mappingsList.append("\n\t").append(entry.getKey()).append(" maps to ");
	        	
	        	Element mappingElement = entry.getValue();
	        	if(mappingElement instanceof ObjectElement) {
		        	mappingsList.append("object '").append(((ObjectElement)mappingElement).entityName()).append("'");
	        	} else if(mappingElement instanceof ValueElement) {
	        		mappingsList.append("member '").append(((ValueElement)mappingElement).connectedTo()).append("'");
	        	}
	        }
	        logger.trace(mappingsList.toString());
        }    
	}
	
	@Override
	public void characters(char[] ch, int offset, int len) {
		// Bad chunks are dropped rather than appended.
		if(ch == null || len < 0 || offset + len - 1 > ch.length) {
			return;
		}
		
		// SAX may split one text node over several calls, so chunks accumulate until endElement
		// reads and resets the buffer.
		dataElementContent.append(ch, offset, len);
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		prefixUriMap.put(prefix, uri);
		if(EXTENSION_NAMESPACE.equals(uri)) {
			// With the prefix "xsi", for example, xsi:type values are then read through the
			// attribute name "xsi:type".
			extensionTypeQAttributeName = prefix + ":type";
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		try {
            // Handle WSDL envelope stuff
            if (definitionCollection.isWSDLMapping() && currentXMLPath.length() == 0) {
                // Locale.ENGLISH keeps the lower-casing independent of the default locale, so the
                // suffix checks behave the same everywhere.
                String qNameLower = qName.toLowerCase(Locale.ENGLISH);
                // These wrappers are skipped only while the path is still empty, so mapped paths
                // start at the body content rather than at the envelope.
                if (qNameLower.endsWith(":envelope") || qNameLower.endsWith(":body")) {
                    return; // wait for <Header> or the body content
                }
                if (qNameLower.endsWith(":header")) {
                    // Headers are added to the path with an empty namespace and 'header' as name
                    addXMLPath("", "header", attributes);
                    updateNillableElements(attributes);
                    return;
                }
            }

            // The element is pushed first so the nil check and the mapping lookup below see a path
            // that includes it.
            addXMLPath(uri, qName, attributes);
            
            updateNillableElements(attributes);

            String currentPath = currentXMLPath.toString();
			if(definitionCollection.hasPathElement(currentPath)) {
				if(logger.isTraceEnabled()) {
					logger.trace("Mapping definition found for xml path '" + currentPath + "'");
				}
				
				// If current element was a primitive, a temporary object is stored for it, so retrieve that.
				Element startedElement = definitionCollection.getMappingByPath(currentPath);
                // A temporary info stands for a primitive value. Before a nested object starts, it
                // is swapped for the real object from ObjectHandler so the child attaches to that
                // object.
                ObjectImportInfo info = objectHandler.getLastObjectImportInfo();
				if(info != null && info.isTemporary() && startedElement instanceof ObjectElement) {
					objectHandler.setLastObjectImportInfo(objectHandler.getObject(info));
				}

                // We handle objectElements, ValueElements have to be mapped when the parent is parsed
				if(startedElement instanceof ObjectElement) {
					// Only object elements open a new import scope. Value elements are filled in
					// when their text ends.
					objectHandler.startElement((ObjectElement) startedElement);
				}
			}
			
			// Runs after any new object has started, so this element's attributes go to that
			// object's info.
			mapAttributes(attributes);
			
		} catch(DravivoException ex) {
			// SAX callbacks may only throw SAXException, so Dravivo errors are wrapped here.
			throw new SAXException("Error creating temporary object", ex);
		}
	}
	
    /**
     * For xsi:type="ns1:Car", the prefix "ns1" is resolved through prefixUriMap and "Car" becomes
     * the local name, so a mapping can tell typed variants of the same element apart.
     */
    private void addXMLPath(String uri, String name, Attributes attributes) {
        String xmlType = attributes.getValue(extensionTypeQAttributeName);
        if(xmlType != null && xmlType.lastIndexOf(':') != -1) {
            // To support mapping elements with specific xsi:type attributes
            int separatorIndex = xmlType.lastIndexOf(':');
            String xmlTypePrefix = xmlType.substring(0, separatorIndex);
            String xmlUri = prefixUriMap.get(xmlTypePrefix);
            String xmlLocalName = xmlType.substring(separatorIndex + 1);
            currentXMLPath.append(uri, name, xmlType, xmlLocalName, xmlUri, attributes);
        } else {
            // With no prefix, the raw type, which may be null, is passed on without a local name
            // or URI.
            currentXMLPath.append(uri, name, xmlType, null, null, attributes);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Added to xmlpath: '" + uri + "' '" + name + "'");
        }
    }

    private void updateNillableElements(Attributes attributes) {
        // Boolean.parseBoolean gives true only for "true" in any case, so values such as "1" do
        // not nil the element.
        String nilledStr = attributes.getValue(EXTENSION_NAMESPACE, "nil");
        if (Boolean.parseBoolean(nilledStr)) {
            nillableElements.add(currentXMLPath.toString());
        }
    }
	
	/**
	 * Each attribute is pushed as a temporary path segment, its trimmed value is offered to the
	 * current info under that path, and the segment is popped again. The qualified name is used,
	 * so prefixed attributes map by prefix.
	 */
	private void mapAttributes(Attributes attributes) {
		for(int i = 0; i < attributes.getLength(); i++) {
			String attLocalName = attributes.getQName(i);
			String attData = attributes.getValue(i);
			addXMLPath(attributes.getURI(i), attLocalName, attributes);
			String currentPath = currentXMLPath.toString();
	        attData = attData.trim();
			
			ObjectImportInfo info = objectHandler.getLastObjectImportInfo();
			if(info != null) {
				info.parseAndAddElementValue(context, currentPath, attData, useValidation, definitionCollection.mustUseSubtransactionsForMicroflows());
			}
			
			currentXMLPath.trim();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Read before trimming, so the path still ends with the element being closed.
		String path = currentXMLPath.toString();

		// Fetch data contents
		boolean nilled = !path.isEmpty() && nillableElements.remove(path);
		
		// nil elements are treated as null values
		String content = (nilled) ? null : dataElementContent.toString().trim(); 
		
		// Logging happens before the path is trimmed, so the trace shows the path of the element
		// being closed.
		if (logger.isTraceEnabled()) {
            logger.trace("Endelement encountered for " + path + " with content " + content + " (localName: "
                    + localName + ")");
        }
		
		// The buffer is replaced after its content is read, so the parent's later text starts
		// empty.
		currentXMLPath.trim();
		dataElementContent = new StringBuilder();
		
		// Obtain info to store content
        ObjectImportInfo info = objectHandler.getLastObjectImportInfo();
        // Every ending element's text is offered to the current info, mapped or not.
        // parseAndAddElementValue is given the full path to decide what it keeps.
        if(info != null) {
            info.parseAndAddElementValue(context, path, content, useValidation, definitionCollection.mustUseSubtransactionsForMicroflows());
        }
        
		// Only mapped paths can close an object. Other paths have done their work in the value
		// handoff above.
		if(definitionCollection.hasPathElement(path)) {            		
			handleElement(info, content, path, nilled);
		}		

	    // An empty object stack after an element ends means a root-level object just closed. With
	    // a limit of 3, the third such close aborts parsing through LimitSAXException, which the
	    // importer treats as a normal end. endDocument is then not reached, so the objects are
	    // finished first.
	    if (mustLimit && info != null && !objectHandler.hasObjectInStack()) {
			countOfRootObjects++;
			if (countOfRootObjects == limit) {
				objectHandler.finish();
				throw new LimitSAXException();
			}
		}
	}

	/**
	 * Ends the object for a mapped ObjectElement and, for the root mapping path, records the
	 * result. Value elements need nothing more here.
	 */
	private void handleElement(ObjectImportInfo info, String content, String path, boolean nilled) throws SAXException {
		Element importedElement = definitionCollection.getMappingByPath(path);
		
		if(importedElement instanceof ObjectElement) { // create or update existing object
	        ObjectImportInfo result = objectHandler.endObjectElement(path, info, (ObjectElement) importedElement, content, nilled);
	        if (storeResultInVariable && path.equalsIgnoreCase(rootElementPath))
	        {
	        	// In list mode, ended roots without an object are skipped. In single mode each
	        	// root overwrites the last, so with three roots the third is returned.
	        	if (hasListReturnValue && result.dravivoObject() != null) {
	        		@SuppressWarnings("unchecked")
					List<IDravivoObject> results = (List<IDravivoObject>) resultValue;
					results.add(result.dravivoObject());
	        	}
	        	else if (!hasListReturnValue) {
	        		resultValue = result.dravivoObject();
	        	}
	        }
			
		} 
	}
	
	@Override
	public void endDocument() throws SAXException {
		// Not reached when the limit was hit, because endElement has already called finish before
		// throwing.
		objectHandler.finish();
	}
	
	/**
	 * Read by the importer after parsing or after the limit stop.
	 */
	public Object getResultValue() {
		return resultValue;
	}
	
}
