/*
 * Streams an XML document through SAX callbacks and builds objects according to an import mapping.
 * Each start tag pushes a segment onto an XmlPath, and a path that matches an object mapping
 * starts an object in the ImportHandler. Attributes and trimmed element text are then written onto
 * the current object under their paths. At each end tag the path is popped, and matching objects
 * are ended. Objects ending at the first mapping element's path are collected into the result,
 * read with getResult after parsing. An optional limit stops parsing early by throwing
 * LimitSAXException.
 */
package com.dravivo.integration.xmlimporter;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.ImportHandler;
import com.dravivo.ImportObject;
import com.dravivo.MappingDefinition;
import com.dravivo.MappingDefinitions;
import com.dravivo.MemberMappingDefinition;
import com.dravivo.ObjectMappingDefinition;
import com.dravivo.XmlPath;
import com.dravivo.core.component.LocalComponent;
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

 public class XMLStreamingHandler
   extends DefaultHandler2
 {
   private final ILogNode logger;
   private final IContext context;
   private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
   /**
    * Attribute name such as "xsi:type", built in startPrefixMapping when a prefix is bound to the
    * schema-instance namespace. It stays null until then, and a later binding replaces it.
    */
   private String xsiTypeQName;
   /**
    * Text gathered since the last end tag. It is reset only in endElement, so in <a>x<b>y</b></a>
    * the end of b sees "xy".
    */
   private StringBuilder content;
   private final XmlPath xmlPath;
   private final MappingDefinitions mappingDefinitions;
   /**
    * Maps a prefix to its namespace URI so the prefix part of an xsi:type value can be resolved.
    * Entries are only ever added.
    */
   private final Map<String, String> prefixUris = Maps.newHashMap();
   /**
    * Paths of open elements marked xsi:nil="true". endElement removes the entry so it can tell a
    * nil element from an empty one.
    */
   private final Set<String> nilPaths = Sets.newHashSet();
   private final ImportHandler importHandler;
   private final boolean validateMode;
   private final boolean returnsObject;
   private final boolean returnsList;
   /**
    * Path of the first mapping element. Objects ending at this path, compared ignoring case,
    * become the result.
    */
   private final String rootElementPath;
   /**
    * Holds a List when returnsList is set. Otherwise it holds the last root object ended, or null
    * if none.
    */
   private Object result;
   private boolean hasLimit;
   private int handledCount;
   private int limit;
   
   public XMLStreamingHandler(LocalComponent component, IContext context, ModelImportMapping mapping, IDravivoObject defaultObject, boolean validateMode, boolean returnsObject, int limit, boolean returnsList)
   {
     this.context = context;
     this.logger = component.core().getLogger("XmlImporter");
     
     this.validateMode = validateMode;
     this.returnsObject = returnsObject;
     this.returnsList = returnsList;
     // Created up front so getResult returns an empty list, not null, when nothing matches.
     if (returnsList) {
       this.result = new ArrayList<>();
     }
     // Requires a non-empty element list whose first entry is a ModelObjectMappingElement;
     // otherwise the cast or get(0) throws.
     this.rootElementPath = ((ModelObjectMappingElement)mapping.getElements().get(0)).getPath();
     
     this.content = new StringBuilder();
     
     this.mappingDefinitions = new MappingDefinitions(mapping, validateMode);
     
     this.importHandler = new ImportHandler(component, context, defaultObject, this.mappingDefinitions.getImportSettings(), validateMode, this.logger);
     
     this.xmlPath = new XmlPath(this.mappingDefinitions.getPathSettings(), validateMode);
     
     // a limit only applies when objects are returned
     if ((limit > 0) && (returnsObject))
     {
       // For example, a limit of 5 with returnsObject set stops parsing after five top-level
       // objects. A zero or negative limit means no limit.
       this.limit = limit;
       this.hasLimit = true;
     }
     if (this.logger.isTraceEnabled())
     {
       StringBuilder infoBuilder = new StringBuilder("Available mapping elements: \n");
       for (Map.Entry pair : this.mappingDefinitions.getDefinitions().entrySet()) {
         infoBuilder.append("\n\t").append((String)pair.getKey()).append(" maps to ");
         MappingDefinition definition = (MappingDefinition)pair.getValue();
         if ((definition instanceof ObjectMappingDefinition)) {
           infoBuilder.append("object '").append(((ObjectMappingDefinition)definition).getTargetName()).append("'");
         } else if ((definition instanceof MemberMappingDefinition)) {
           infoBuilder.append("member '").append(((MemberMappingDefinition)definition).getTargetName()).append("'");
         }
       }
       this.logger.trace(infoBuilder.toString());
     }
   }
   
   @Override
   public void characters(char[] ch, int start, int length)
   {
     if ((ch != null) && (length >= 0) && (start + length - 1 <= ch.length))
     {
       // SAX may split one element's text across several calls, so each chunk is appended and
       // endElement sees the whole text.
       this.content.append(ch, start, length);
     }
   }
   
   @Override
   public void startPrefixMapping(String prefix, String namespaceUri) throws SAXException
   {
     this.prefixUris.put(prefix, namespaceUri);
     if ("http://www.w3.org/2001/XMLSchema-instance".equals(namespaceUri)) {
       // For example, the prefix "xsi" gives "xsi:type", which addToXmlPath uses to read each
       // element's type attribute.
       this.xsiTypeQName = (prefix + ":type");
     }
   }
   
   @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
   {
     try {
       // skip the SOAP envelope and body wrappers at the top level
       if ((this.mappingDefinitions.hasSoapEnvelope()) && (this.xmlPath.depth() == 0)) {
         String lcName = qName.toLowerCase(Locale.ENGLISH);
         if ((lcName.endsWith(":envelope")) || (lcName.endsWith(":body"))) {
           return;
         }
         
         if (lcName.endsWith(":header")) {
           // The header is pushed with an empty URI and the plain name "header", so mapping paths
           // do not depend on the envelope's prefix. No mapping lookup or attribute handling is
           // done for it.
           addToXmlPath("", "header", attributes);
           recordNilElement(attributes);
           return;
         }
       }
       addToXmlPath(uri, qName, attributes);
       
       // Recorded after the push, so the key equals the path string that endElement reads before
       // popping.
       recordNilElement(attributes);
       
       String currentPath = this.xmlPath.toString();
       if (this.mappingDefinitions.hasDefinition(currentPath))
       {
         if (this.logger.isTraceEnabled()) {
           this.logger.trace("Mapping definition found for xml path '" + currentPath + "'");
         }
         MappingDefinition definition = this.mappingDefinitions.getDefinition(currentPath);
         ImportObject currentObject = this.importHandler.getCurrentObject();
         if ((currentObject != null) && (currentObject.isPending()) && ((definition instanceof ObjectMappingDefinition)))
         {
           // When a new object mapping starts while the current object is still pending, the
           // parent is reset from that object before startObject.
           this.importHandler.setParent(this.importHandler.resolveParent(currentObject));
         }
         
         if ((definition instanceof ObjectMappingDefinition)) {
           this.importHandler.startObject((ObjectMappingDefinition)definition);
         }
       }
       
       // Runs after startObject, so attribute values land on the object this element just started.
       processAttributes(attributes);
     } catch (DravivoException e) {
       // Wrapped because SAX callbacks may only throw SAXException.
       throw new SAXException("Error creating temporary object", e);
     }
   }
   
   private void addToXmlPath(String uri, String qName, Attributes attributes)
   {
     String xsiTypeQName = attributes.getValue(this.xsiTypeQName);
     
     // For example, "tns:Person" splits into the prefix "tns", looked up in prefixUris (null if
     // unbound), and the type name "Person". A value with no colon is passed raw with a null name
     // and namespace.
     if ((xsiTypeQName != null) && (xsiTypeQName.lastIndexOf(':') != -1)) {
       int delimiterIndex = xsiTypeQName.lastIndexOf(':');
       String typeNamespaceUri = (String)this.prefixUris.get(xsiTypeQName.substring(0, delimiterIndex));
       String typeName = xsiTypeQName.substring(delimiterIndex + 1);
       this.xmlPath.push(uri, qName, xsiTypeQName, typeName, typeNamespaceUri, attributes);
     } else {
       this.xmlPath.push(uri, qName, xsiTypeQName, null, null, attributes);
     }
     if (this.logger.isTraceEnabled()) {
       this.logger.trace("Added to xmlpath: '" + uri + "' '" + qName + "'");
     }
   }
   
   private void recordNilElement(Attributes attributes) {
     if (Boolean.parseBoolean(attributes.getValue("http://www.w3.org/2001/XMLSchema-instance", "nil"))) {
       this.nilPaths.add(this.xmlPath.toString());
     }
   }
   
   private void processAttributes(Attributes attributes) {
     for (int i = 0; i < attributes.getLength(); i++) {
       // The qualified name becomes the path segment, so "ns:id" and "id" produce different paths.
       String localName = attributes.getQName(i);
       String content = attributes.getValue(i);
       
       // Each attribute is pushed as a child segment and popped after its value is set, which
       // returns the path to the element itself. Note that the element's attributes are passed
       // again, so this segment also sees the element's xsi:type.
       addToXmlPath(attributes.getURI(i), localName, attributes);
       
       String currentXmlPath = this.xmlPath.toString();
       String cleanedContent = content.trim();
       ImportObject currentObject = this.importHandler.getCurrentObject();
       // Attributes met before any object has started are dropped.
       if (currentObject != null) {
         currentObject.setValue(this.context, currentXmlPath, cleanedContent, this.validateMode, this.mappingDefinitions.getImportSettings());
       }
       this.xmlPath.pop();
     }
   }
   
   @Override
   public void endElement(String uri, String localName, String qName) throws SAXException
   {
     // Captured before the pop so it names the element being closed. For a skipped envelope or
     // body it is empty, so no nil lookup is done.
     String endedXmlPath = this.xmlPath.toString();
     boolean isNil;
     if (!endedXmlPath.isEmpty()) {
       isNil = this.nilPaths.remove(endedXmlPath);
     } else {
       isNil = false;
     }
     String cleanedContent;
     if (isNil) {
       // null rather than "" marks an xsi:nil element, so the mapping can tell nil from empty.
       cleanedContent = null;
     } else {
       cleanedContent = this.content.toString().trim();
     }
     if (this.logger.isTraceEnabled()) {
       this.logger.trace("Endelement encountered for " + endedXmlPath + " with content " + cleanedContent + " (localName: " + localName + ")");
     }
     
     this.xmlPath.pop();
     
     this.content = new StringBuilder();
     
     ImportObject currentObject = this.importHandler.getCurrentObject();
     
     if (currentObject != null) {
       // The element's own value is set before processElementMapping, so an object's direct value
       // is in place before endObject runs.
       currentObject.setValue(this.context, endedXmlPath, cleanedContent, this.validateMode, this.mappingDefinitions.getImportSettings());
     }
     
     if (this.mappingDefinitions.hasDefinition(endedXmlPath)) {
       processElementMapping(currentObject, cleanedContent, endedXmlPath, isNil);
     }
     
     // stop parsing once the requested number of top-level objects has been handled
     if (this.hasLimit) {
       // The count rises at any end tag where an object was current and the handler is not nested
       // after the mapping step. Results are collected before the throw, so getResult still holds
       // them.
       if ((currentObject != null) && (!this.importHandler.isNested())) {
         this.handledCount += 1;
         if (this.handledCount == this.limit) {
           throw new LimitSAXException();
         }
       }
     }
   }
   
   private void processElementMapping(ImportObject currentObject, String cleanedContent, String endedXmlPath, boolean isNil) throws SAXException
   {
     MappingDefinition definition = this.mappingDefinitions.getDefinition(endedXmlPath);
     
     if ((definition instanceof ObjectMappingDefinition)) {
       ImportObject objectMemberMapping = this.importHandler.endObject(endedXmlPath, currentObject, (ObjectMappingDefinition)definition, cleanedContent, isNil);
       
       // Example: with rootElementPath "Orders/Order", an element ending at "orders/order" also
       // matches.
       if ((this.returnsObject) && (endedXmlPath.equalsIgnoreCase(this.rootElementPath)))
       {
         if (this.returnsList) {
           // In list mode, null objects are skipped. In single mode each match overwrites result,
           // so the last one wins, even when it is null.
           if (objectMemberMapping.getObject() != null) {
             ((List)this.result).add(objectMemberMapping.getObject());
           }
         } else {
           this.result = objectMemberMapping.getObject();
         }
       }
     }
   }
   
   @Override
   public void endDocument()
     throws SAXException
   {
     this.importHandler.finish();
   }
   
   /**
    * Returns a List in list mode; otherwise the last root object, or null.
    */
   public Object getResult() {
     return this.result;
   }
 }
