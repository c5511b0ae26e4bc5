/*
 * Streams XML through SAX and builds objects from it according to an import mapping. Each start
 * tag pushes a segment onto an element path stack, and the joined path is looked up in the mapping
 * index to start objects. Attributes are treated as child paths of their element. Each end tag
 * passes the collected text to the current builder node and finishes mapped objects; the object
 * finished at the result path becomes the result. The prefix map and type attribute name are
 * filled by prefix-mapping events before the elements that use them, and an optional element limit
 * ends parsing early by throwing.
 */
package com.dravivo.integration.xmlimporter;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.ImportMappingIndex;
import com.dravivo.ObjectBuilder;
import com.dravivo.ObjectMapping;
import com.dravivo.ObjectMappingDefinition;
import com.dravivo.ObjectNode;
import com.dravivo.ValueMappingDefinition;
import com.dravivo.XmlElementStack;
import com.dravivo.integration.model.importmappings.ModelImportMapping;
import com.dravivo.integration.model.importmappings.ModelObjectMappingElement;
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
   * Qualified name of the schema-instance type attribute, built from whatever prefix the document
   * binds to that namespace, e.g. "xsi:type".
   */
  private String typeAttributeName;
  /**
   * Reset only in endElement, so a parent element's value holds only the text that follows its
   * last closed child.
   */
  private StringBuilder content;
  private final XmlElementStack xmlPath;
  private final ImportMappingIndex mapping;
  private final Map<String, String> prefixUris = Maps.newHashMap();
  /**
   * Paths of open elements marked xsi:nil="true"; an entry is removed when that element ends.
   */
  private final Set<String> nilPaths = Sets.newHashSet();
  private final ObjectBuilder objectBuilder;
  private final boolean validateValues;
  private final boolean returnsResult;
  private final boolean collectsList;
  /**
   * Path of the first mapping element; objects finished at this path (ignoring case) feed the
   * result.
   */
  private final String resultPath;
  /**
   * An ArrayList of all matching objects in list mode, otherwise the last matching object.
   */
  private Object result;
  private boolean limitEnabled;
  private int elementCount;
  private int elementLimit;

  public XMLStreamingHandler(LocalComponent xmlImporter, IContext context, ModelImportMapping mapping,
      IDravivoObject root, boolean validateValues, boolean returnsResult, int limit, boolean collectsList) {
    this.context = context;
    this.logger = xmlImporter.core().getLogger("XmlImporter");
    this.validateValues = validateValues;
    this.returnsResult = returnsResult;
    this.collectsList = collectsList;
    if (collectsList) {
      result = new ArrayList<>();
    }

    // Assumes the first mapping element is an object mapping element; any other kind fails this
    // cast.
    resultPath = ((ModelObjectMappingElement) mapping.getElements().get(0)).getPath();
    content = new StringBuilder();
    this.mapping = new ImportMappingIndex(mapping, validateValues);
    objectBuilder = new ObjectBuilder(xmlImporter, context, root, this.mapping.getMappingConfiguration(), validateValues, this.logger);
    xmlPath = new XmlElementStack(this.mapping.getPathSettings(), validateValues);

    // The limit counts only when a result is returned; a limit of zero or less disables it.
    if (limit > 0 && returnsResult) {
      elementLimit = limit;
      limitEnabled = true;
    }

    if (this.logger.isTraceEnabled()) {
      StringBuilder b = new StringBuilder("Available mapping elements: \n");
      for (Map.Entry<String, ObjectMapping> e : this.mapping.getElements().entrySet()) {
        b.append("\n\t").append(e.getKey()).append(" maps to ");
        ObjectMapping mappingDefinition = e.getValue();
        if (mappingDefinition instanceof ObjectMappingDefinition) {
          b.append("object '").append(((ObjectMappingDefinition) mappingDefinition).getEntityName())
              .append("'");
        } else if (mappingDefinition instanceof ValueMappingDefinition) {
          b.append("member '").append(((ValueMappingDefinition) mappingDefinition).getMemberName()).append("'");
        }
      }
      this.logger.trace(b.toString());
    }

  }

  @Override
  public void characters(char[] ch, int start, int length) {
    // Ignores a null buffer or a negative length instead of appending.
    if (ch == null || length < 0 || start + length - 1 > ch.length)
      return;
    content.append(ch, start, length);
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    // Kept so that a type prefix in an attribute value can be resolved to its namespace URI later.
    prefixUris.put(prefix, uri);
    if (XSI_NAMESPACE.equals(uri)) {
      typeAttributeName = prefix + ":type";
    }

  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    try {
      // For SOAP mappings at the top level, envelope and body are not pushed, so paths start at
      // the payload, while a header is pushed with an empty URI under the plain name "header".
      if (mapping.isSoapMapping() && xmlPath.depth() == 0) {
        String lcName = qName.toLowerCase(Locale.ENGLISH);
        if (lcName.endsWith(":envelope")) {
          return;
        } else if (lcName.endsWith(":body")) {
          return;
        } else if (lcName.endsWith(":header")) {
          addXmlPathEntry("", "header", attributes);
          markNil(attributes);
          return;
        }
      }
      addXmlPathEntry(uri, qName, attributes);
      markNil(attributes);

      String path = xmlPath.toString();

      // A mapping exists for this element's path
      if (mapping.hasMapping(path)) {
        if (logger.isTraceEnabled()) {
          logger.trace("Mapping definition found for xml path '" + path + "'");
        }
        ObjectMapping mappingDefinition = mapping.getMapping(path);
        ObjectNode parentNode = objectBuilder.currentNode();
        // A pending parent is resolved and pushed before a nested object starts under it.
        if (parentNode != null && parentNode.isPending()
            && mappingDefinition instanceof ObjectMappingDefinition) {
          objectBuilder.pushNode(objectBuilder.resolveNode(parentNode));
        }
        if (mappingDefinition instanceof ObjectMappingDefinition) {
          objectBuilder.startObject((ObjectMappingDefinition) mappingDefinition);
        }
      }
      // Runs after any new object has started, so attribute values land on that object's node.
      processAttributes(attributes);
    } catch (DravivoException e) {
      throw new SAXException("Error creating temporary object", e);
    }
  }

  /**
   * A type value such as "ns1:Customer" is split at its last colon into prefix "ns1" and type
   * "Customer", and the prefix is looked up in the prefix map; a value without a colon is passed
   * raw, with null type and URI.
   */
  private void addXmlPathEntry(String uri, String localName, Attributes attributes) {
    String xmlPathNamespace = attributes.getValue(typeAttributeName);
    if (xmlPathNamespace != null && xmlPathNamespace.lastIndexOf(':') != -1) {
      int idx = xmlPathNamespace.lastIndexOf(':');
      String namespaceAttributePrefix = xmlPathNamespace.substring(0, idx);
      String namespaceType = xmlPathNamespace.substring(idx + 1);
      xmlPath.push(uri, localName, xmlPathNamespace, namespaceType,
          prefixUris.get(namespaceAttributePrefix), attributes);
    } else {
      xmlPath.push(uri, localName, xmlPathNamespace, null, null, attributes);
    }
    if (logger.isTraceEnabled()) {
      logger.trace("Added to xmlpath: '" + uri + "' '" + localName + "'");
    }
  }

  /**
   * Recording the path lets endElement pass null instead of an empty string for this element.
   */
  private void markNil(Attributes attributes) {
    if (Boolean
        .parseBoolean(attributes.getValue("http://www.w3.org/2001/XMLSchema-instance", "nil"))) {
      nilPaths.add(xmlPath.toString());
    }
  }

  /**
   * Each attribute is pushed as a temporary path segment, e.g. element path plus "id", so it maps
   * like a child element, then popped; the element's own attributes are passed along, so its type
   * attribute also applies to these segments.
   */
  private void processAttributes(Attributes attributes) {
    for (int i = 0; i < attributes.getLength(); i++) {
      String qName = attributes.getQName(i);
      String value = attributes.getValue(i);
      addXmlPathEntry(attributes.getURI(i), qName, attributes);
      String path = xmlPath.toString();
      String sValue = value.trim();
      ObjectNode node = objectBuilder.currentNode();
      if (node != null) {
        node.setValue(context, path, sValue, validateValues, mapping.getMappingConfiguration());
      }
      xmlPath.pop();
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // Captured before the pop so the same path serves for the value, the nil check and the mapping
    // lookup.
    String path = xmlPath.toString();
    boolean nil = !path.isEmpty() && nilPaths.remove(xmlPath.toString());
    String value = nil ? null : content.toString().trim();

    if (logger.isTraceEnabled()) {
      logger.trace("Endelement encountered for " + path + " with content " + value
          + " (localName: " + localName + ")");
    }

    xmlPath.pop();
    content = new StringBuilder();
    // The node is taken before any mapped object is finished, so the value is set on the object
    // still open.
    ObjectNode node = objectBuilder.currentNode();
    if (node != null) {
      node.setValue(context, path, value, validateValues, mapping.getMappingConfiguration());
    }

    if (mapping.hasMapping(path)) {
      handleMappedElement(node, value, path, nil);
    }

    // Counts only completed top-level nodes, so with a limit of 3 the third finished top-level
    // element stops the parse by throwing; the caller is expected to treat that exception as a
    // normal stop. endDocument is then not reached, so the builder finishes here.
    if (limitEnabled && node != null && !objectBuilder.isNested() && ++elementCount == elementLimit) {
      objectBuilder.finish();
      throw new LimitSAXException(); // signals that the element limit was reached
    }
  }

  /**
   * In list mode, objects that finished as null are skipped; in single mode each match overwrites
   * the previous one, so the last one wins.
   */
  private void handleMappedElement(ObjectNode node, String value, String path, boolean nil)
      throws SAXException {
    ObjectMapping mappingDefinition = mapping.getMapping(path);
    if (mappingDefinition instanceof ObjectMappingDefinition) {
      final ObjectNode newNode = this.objectBuilder.finishObject(path, node,
          (ObjectMappingDefinition) mappingDefinition, value, nil);

      if (returnsResult && path.equalsIgnoreCase(resultPath)) {
        if (collectsList && newNode.getObject() != null) {
          ((List<Object>) result).add(newNode.getObject());
        } else if (!collectsList) {
          result = newNode.getObject();
        }
      }
    }
  }

  @Override
  public void endDocument() throws SAXException {
    // Reached only on a normal end of document; a limit stop finishes the builder in endElement
    // instead.
    objectBuilder.finish();
  }

  /**
   * Null when no object matched outside list mode; in list mode, a possibly empty list.
   */
  public Object getResult() {
    return result;
  }
}
