/*
 * Streams an XML document through SAX callbacks and turns it into objects according to an import
 * mapping. Each element, and each attribute for a moment, is pushed onto a namespaced path stack,
 * and the resulting path string is looked up in the mapping index to decide when the object
 * builder starts and ends an object. Text and attribute values go to the builder's current node.
 * Objects closed at the root mapping path are gathered as the result, and an optional element
 * limit stops parsing early by throwing.
 */
package com.dravivo.integration.xmlimporter;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.NamespacedPathStack;
import com.dravivo.ObjectBuilder;
import com.dravivo.ObjectNode;
import com.dravivo.MappingElement;
import com.dravivo.ObjectMapping;
import com.dravivo.ValueMapping;
import com.dravivo.ImportMappingIndex;
import com.dravivo.integration.model.importmappings.ModelImportMapping;
import com.dravivo.integration.model.mappings.ModelObjectMappingElement;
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

    private final ILogNode logger;
    private final IContext context;
    private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
    /**
     * Qualified name of the type attribute, e.g. "xsi:type" once the prefix xsi is bound to the
     * schema-instance URI; stays null until such a binding is seen.
     */
    private String xsiTypeName;
    private StringBuilder textContent;
    private final NamespacedPathStack xmlPath;
    private final ImportMappingIndex mappingIndex;
    private final Map<String, String> namespaceUris = Maps.newHashMap();
    /**
     * Path strings of elements marked xsi:nil="true"; each entry is removed when its element ends.
     */
    private final Set<String> nilPaths = Sets.newHashSet();
    private final ObjectBuilder objectBuilder;
    private final boolean validateOnly, collectResult, collectList;
    /**
     * Path of the first mapping element; objects closed at this path, compared ignoring case, are
     * the ones collected.
     */
    private final String rootPath;
    private Object result;
    private boolean limited;
    private int elementCount;
    private int elementLimit;

    public XMLStreamingHandler(LocalComponent component, IContext context, ModelImportMapping mapping, IDravivoObject uploadedFile, boolean validate, boolean collectResult, int elementLimit, boolean collectList) {
        this.context = context;
        this.logger = component.core().getLogger("XmlImporter");
        this.validateOnly = validate;
        this.collectResult = collectResult;
        this.collectList = collectList;
        // The list is created even when collectResult is false, so getResult then returns an empty
        // list instead of null.
        if (collectList)
            result = new ArrayList<>();
        rootPath = ((ModelObjectMappingElement)mapping.getElements().get(0)).getPath();
        this.textContent = new StringBuilder();

        mappingIndex = new ImportMappingIndex(mapping, validate);
        objectBuilder = new ObjectBuilder(component, context, uploadedFile, mappingIndex.normalizeName(), validate, logger);

        xmlPath = new NamespacedPathStack(mappingIndex.getBaseTypes(), validate);

        if (elementLimit > 0 && collectResult) {
            this.elementLimit = elementLimit;
            limited = true;
        }

        if (logger.isTraceEnabled()) {
            StringBuilder builder = new StringBuilder("Available mapping elements: \n");
            for (Map.Entry<String, MappingElement> entry : mappingIndex.getElements().entrySet()) {
                builder.append("\n\t").append(entry.getKey()).append(" maps to ");
                MappingElement mappingElement = entry.getValue();
                if (mappingElement instanceof ObjectMapping)
                    builder.append("object '").append(((ObjectMapping)mappingElement).getObjectName()).append("'");
                else if (mappingElement instanceof ValueMapping)
                    builder.append("member '").append(((ValueMapping)mappingElement).getMemberName()).append("'");
            }
            logger.trace(builder.toString());
        }
    }

    @Override
    public void characters(char[] ac, int i, int j) {
        // SAX may deliver one element's text in several chunks, so chunks are appended until
        // endElement reads the buffer.
        if (ac != null && j >= 0 && ((i + j) - 1) <= ac.length)
            textContent.append(ac, i, j);
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        namespaceUris.put(prefix, uri);
        // SAX reports prefix mappings before the startElement of the element that declares them,
        // so xsiTypeName is set before that element's attributes are read.
        if (XSI_NAMESPACE.equals(uri))
            xsiTypeName = prefix + ':' + "type";
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
        try {
            boolean hasXmlSchema = mappingIndex.hasXmlSchema();
            int depth = xmlPath.depth();

            if (hasXmlSchema && depth == 0) {
                //special case for envelopes: the namespace is not correct here, start of processing happens at
                //header, start of handling happens in body
                String lcase = qName.toLowerCase(Locale.ENGLISH);
                // Locale.ENGLISH keeps case folding independent of the default locale; e.g.
                // "SOAP-ENV:Body" becomes "soap-env:body", ends with ":body" and is skipped
                // without touching the path.
                if (lcase.endsWith(":envelope") || lcase.endsWith(":body"))
                    return;
                if (lcase.endsWith(":header")) {
                    // The header is pushed with an empty namespace and a fixed name, so its path
                    // does not depend on the envelope's prefix.
                    addToXmlPath("", "header", attrs);
                    markNilElement(attrs);
                    return;
                }
            }

            addToXmlPath(uri, qName, attrs);
            markNilElement(attrs);

            String path = xmlPath.toString();
            if (mappingIndex.hasElement(path)) {
                if (logger.isTraceEnabled())
                    logger.trace("Mapping definition found for xml path '" + path + "'");

                // TODO memoize the fully qualified path retrieval instead of repeatedly retrieving it.
                MappingElement element = mappingIndex.getElement(path);
                ObjectNode currentAncestor = objectBuilder.currentNode();
                if (currentAncestor != null && currentAncestor.requiresObject() && element instanceof ObjectMapping) {
                    // The parent path of the new mapping element is a ValueNode.
                    // The referenced object for the ValueNode was not closed yet, so we need to do so now
                    objectBuilder.closeObject(objectBuilder.ancestorOf(currentAncestor)); // close objects until the first ancestor with an object
                }
                if (element instanceof ObjectMapping)
                    objectBuilder.startObject((ObjectMapping) element);
            }
            //convert all the attributes to sub nodes
            processAttributes(attrs);
        } catch (DravivoException e) { // unrecoverable exception -> halt import
            throw new SAXException("Error creating temporary object", e);
        }
    }

    private void addToXmlPath(String uri, String localName, Attributes attrs) {
        String itemType = attrs.getValue(xsiTypeName);
        // Example: xsi:type="tns:Address" splits at the last colon into prefix "tns", resolved
        // through namespaceUris, and type name "Address". A type without a colon is still passed
        // as itemType, with no name or namespace.
        if (itemType != null && itemType.lastIndexOf(':') != -1) {
            int typeIdx = itemType.lastIndexOf(':');
            String prefix = itemType.substring(0, typeIdx);
            String nodeNamespace = namespaceUris.get(prefix);
            String nodeName = itemType.substring(typeIdx + 1);
            xmlPath.pushElement(uri, localName, itemType, nodeName, nodeNamespace, attrs);
        } else {
            xmlPath.pushElement(uri, localName, itemType, null, null, attrs);
        }

        if (logger.isTraceEnabled())
            logger.trace("Added to xmlpath: '" + uri + "' '" + localName + "'");
    }

    private void markNilElement(Attributes attrs) {
        // Boolean.parseBoolean gives false for a missing attribute and for anything but "true" in
        // any case, so xsi:nil="1" does not mark the element.
        boolean isNil = Boolean.parseBoolean(attrs.getValue(XSI_NAMESPACE, "nil"));
        if (isNil)
            nilPaths.add(xmlPath.toString());
    }

    private void processAttributes(Attributes attrs) {
        // Each attribute is pushed so the node sees the element path plus the attribute name, then
        // popped to leave the element on top; this runs after startObject, so attributes reach a
        // newly started object.
        for (int i = 0; i < attrs.getLength(); i++) {
            String qName = attrs.getQName(i);
            String value = attrs.getValue(i);
            addToXmlPath(attrs.getURI(i), qName, attrs);
            String path = xmlPath.toString();
            String trimmedValue = value.trim();
            ObjectNode node = objectBuilder.currentNode();
            if (node != null)
                node.accept(context, path, trimmedValue, validateOnly, mappingIndex.normalizeName());
            xmlPath.pop();
        }
    }

    @Override
    public void endElement(String namespaceUri, String localName, String qName) throws SAXException {
        // element ended: fill in the member values
        String currentPath = xmlPath.toString();
        // The path is read before the pop because it still includes this element; remove both
        // reports whether it was nil and keeps the set from growing.
        boolean isNil = ! currentPath.isEmpty() && nilPaths.remove(currentPath);
        // A nil element yields null content, while an empty element yields an empty string.
        String currentContent = isNil ? null : textContent.toString().trim();
        //set value for attribute or member of object

        if (logger.isTraceEnabled())
            logger.trace("Endelement encountered for " + currentPath + " with content " + currentContent + " (localName: " + localName + ")");
        xmlPath.pop();
        textContent = new StringBuilder();

        ObjectNode node = objectBuilder.currentNode();
        if (node != null)
            node.accept(context, currentPath, currentContent, validateOnly, mappingIndex.normalizeName());

        //Close this node with the current content value if necessary
        if (mappingIndex.hasElement(currentPath))
            handleMappedElement(node, currentContent, currentPath, isNil);

        // Short-circuiting means the counter only grows while a node exists and the builder is not
        // complete; with elementLimit 3, the third such end tag throws LimitSAXException.
        if (limited && node != null && !objectBuilder.isComplete() && ++elementCount == elementLimit) {
            throw new LimitSAXException();
        }
    }

    private void handleMappedElement(ObjectNode objectNode, String currentContent, String currentPath, boolean isNil) throws SAXException {
        MappingElement mappingElement = mappingIndex.getElement(currentPath);
        if (mappingElement instanceof ObjectMapping) {
            ObjectNode closedNode = objectBuilder.endObject(currentPath, objectNode, (ObjectMapping) mappingElement, currentContent,isNil);

            if (collectResult && (currentPath.equalsIgnoreCase(rootPath))) {
                // In list mode null values are skipped; in single mode each root object overwrites
                // the previous one, so the last wins even if its value is null.
                if (collectList && closedNode.getValue() != null)
                    ((List) result).add(closedNode.getValue());
                else if (!collectList) result = closedNode.getValue();

            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
        objectBuilder.flush();
    }



    /**
     * Read after parsing: a List in list mode, otherwise the last root object's value, or null if
     * none was collected.
     */
    public Object getResult() {
        return result;
    }
}
