/*
 * Builds an XML tree with Apache Axiom from domain objects by walking an export mapping tree. The
 * root object mapping produces the top element, and exportChildren sends each child mapping either
 * to a value export (element text, an attribute, or the parent's own content) or to a nested
 * object export. A nested export fetches associated objects by association path or by a custom
 * handler call, then recurses. A stack of ancestor objects is passed down the recursion and pushed
 * and popped around each nested retrieval, so handler parameters can pick an ancestor by level.
 * Missing values become xsi:nil attributes where the mapping allows it.
 */
package com.dravivo;

import com.dravivo.core.CoreException;
import com.dravivo.core.component.ICore;
import com.dravivo.integration.Integration;
import com.dravivo.integration.model.mappings.ModelMappingElement;
import com.dravivo.integration.model.mappings.ModelMappingMicroflowCall;
import com.dravivo.integration.model.mappings.ModelMappingMicroflowCallParameter;
import com.dravivo.integration.model.mappings.ModelObjectMappingElement;
import com.dravivo.integration.model.mappings.ModelValueMappingElement;
import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.paths.Paths;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMContainer;
import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.commons.lang3.StringUtils;

public class XmlExporter {
    private final IContext context;
    private final OMFactory factory;
    /**
     * Namespace for every xsi:nil and xsi:type attribute this exporter writes, created once per
     * instance from the factory.
     */
    private final OMNamespace xsiNamespace;
    private final ICore core;
    private final Integration integration;

    public XmlExporter(Integration integration, ICore core, IContext context, OMFactory factory) {
        this.integration = integration;
        this.core = core;
        this.context = context;
        this.factory = factory;
        xsiNamespace = this.factory.createOMNamespace("http://www.w3.org/2001/XMLSchema-instance", "xsi");
    }

    /**
     * Creates a new document, takes the first element of the named mapping as the root object
     * mapping, and writes its element directly under the document. Unlike exportValueOrList, this
     * path does not run the entity type check in exportObjectElement.
     */
    public OMDocument exportObject(String exportMapping, IDravivoObject dravivoObject) throws CoreException {
        // Document creation runs inside a privileged action, so under a security manager it
        // proceeds with this class's own permissions rather than those of its callers.
        OMDocument doc = AccessController.doPrivileged(createDocumentAction(factory));
        // The cast assumes the mapping's first element is an object mapping; any other element
        // type raises ClassCastException here.
        ModelObjectMappingElement mapping = (ModelObjectMappingElement) integration.getDomainToXMLMapping(exportMapping).getElements().get(0);
        OMElement element = createElement(mapping.getPath(), doc);
        // Starts with an empty ancestor stack; the root object is pushed only when a nested
        // associated mapping is exported.
        exportChildren(mapping, dravivoObject, new Stack<IDravivoObject>(), element);
        return doc;
    }

    private static PrivilegedAction<OMDocument> createDocumentAction(final OMFactory factory) {
        return new PrivilegedAction<OMDocument>() {
            @Override
            public OMDocument run() {
                return create();
            }

            private OMDocument create() {
                return factory.createOMDocument();
            }
        };
    }

    /**
     * Writes elements under an existing parent: one for a single object, and one per item for a
     * list, each with its own empty ancestor stack. A null object becomes an xsi:nil element when
     * the mapping is nillable, or an empty element when minOccurs is 1; otherwise nothing is
     * written. Any other non-null value is rejected.
     */
    public void exportValueOrList(String exportMapping, Object object, OMElement parentElement) throws CoreException {
        ModelObjectMappingElement mapping = (ModelObjectMappingElement) integration.getDomainToXMLMapping(exportMapping).getElements().get(0);
        if (object instanceof IDravivoObject) {
            exportObjectElement(mapping, (IDravivoObject) object, new Stack<IDravivoObject>(), parentElement);
        } else if (object instanceof List) {
            // The list is assumed to hold only domain objects; another item type fails with
            // ClassCastException at the loop variable.
            for (IDravivoObject element : (List<IDravivoObject>) object) {
                exportObjectElement(mapping, element, new Stack<IDravivoObject>(), parentElement);
            }
        } else if (object == null && mapping.getNillable())
            writeMissingObject(mapping, null, parentElement, false);
        else if (object != null)
            throw new DravivoRuntimeException("Mapping object type '" + mapping.getEntity() + "' does not correspond with argument [" + object + "]");
        else if (mapping.getMinOccurs() == 1) {
            // required element without a value: create it empty
            createElement(mapping.getPath(), parentElement);
        }
    }

    /**
     * Rejects the object unless core.isSubClassOf accepts the mapping entity against the object's
     * type, then creates the mapped element under the parent and fills it through exportChildren.
     */
    private void exportObjectElement(ModelObjectMappingElement mapping, IDravivoObject dravivoObject, Stack<IDravivoObject> allDravivoObjects, OMElement parentOMElement) throws CoreException {
        if (!core.isSubClassOf(mapping.getEntity(), dravivoObject.getType())) {
            throw new DravivoRuntimeException("Mapping object type '" + mapping.getEntity() + "' does not correspond with argument object type [" + dravivoObject.getType() + "]");
        }
        OMElement childOMElement = createElement(mapping.getPath(), parentOMElement);
        exportChildren(mapping, dravivoObject, allDravivoObjects, childOMElement);
    }

    /**
     * Children are visited in mapping order, so the order of the XML children follows the mapping
     * order.
     */
    private void exportChildren(ModelObjectMappingElement mapping, IDravivoObject dravivoObject, Stack<IDravivoObject> allDravivoObjects, OMElement childOMElement) throws CoreException {
        OMElement lastExportedElement = null;
        ModelValueMappingElement lastExportedValueMapping = null;
        for (ModelMappingElement mappingElement : mapping.getChildren()) {
            if (mappingElement instanceof ModelValueMappingElement) {
                ModelValueMappingElement valueMapping = (ModelValueMappingElement) mappingElement;
                OMElement newElement = exportValueElement(valueMapping, dravivoObject, childOMElement, lastExportedValueMapping, lastExportedElement);

                // Only value mappings written as separate elements update this state, so that a
                // following attribute mapping can attach to the element produced just before it.
                // Attributes, content and object mappings leave it unchanged.
                if (!valueMapping.getIsXmlAttribute() && !valueMapping.getIsContent()) {
                    lastExportedElement = newElement;
                    lastExportedValueMapping = valueMapping;
                }
            } else if (mappingElement instanceof ModelObjectMappingElement) {
                // The current mapping is passed along as the parent, so a missing nested object
                // can be marked nil on the current element.
                exportNestedObject(mapping, dravivoObject, allDravivoObjects, childOMElement, (ModelObjectMappingElement) mappingElement);
            }
        }
    }

    /**
     * Object mappings with an empty entity are plain wrapper elements: they create an element and
     * keep filling it from the same object without touching the ancestor stack. Mappings with an
     * entity fetch associated objects instead.
     */
    private void exportNestedObject(ModelObjectMappingElement mapping, IDravivoObject dravivoObject, Stack<IDravivoObject> allDravivoObjects, OMElement childOMElement, ModelObjectMappingElement nestedChildMapping) throws CoreException {
        if ("".equals(nestedChildMapping.getEntity()))
            exportChildren(nestedChildMapping, dravivoObject, allDravivoObjects, createElement(nestedChildMapping.getPath(), childOMElement));
        else {
            exportAssociatedObjects(mapping, dravivoObject, allDravivoObjects, childOMElement, nestedChildMapping);
        }
    }

    /**
     * The current object is pushed before retrieval so a custom handler can reach it as level 1,
     * and it is popped afterwards so sibling mappings see the same stack. Example: with the stack
     * [root, order], level 1 gives order and level 2 gives root.
     */
    private void exportAssociatedObjects(ModelObjectMappingElement mapping, IDravivoObject dravivoObject, Stack<IDravivoObject> allDravivoObjects, OMElement childOMElement, ModelObjectMappingElement nestedChildMapping) throws CoreException {
        allDravivoObjects.push(dravivoObject);
        List<IDravivoObject> childObjects = retrieveChildObjects(dravivoObject, allDravivoObjects, nestedChildMapping);
        // A null result, such as a custom handler returning null, is written as missing, whereas
        // an empty list simply writes no elements. Missing becomes xsi:nil on the current element
        // when the parent mapping is nillable, else on a new nested element when the nested
        // mapping is nillable, and otherwise an error.
        if (childObjects == null)
            writeMissingObject(nestedChildMapping, mapping, childOMElement, true);
        else {
            // OBJECT writes each child with the nested mapping itself; CHOICE picks, separately
            // for each child, the alternative that fits its type.
            switch (nestedChildMapping.getElementType()) {
                case OBJECT:
                    for (IDravivoObject childDravivoObject : childObjects)
                        exportObjectElement(nestedChildMapping, childDravivoObject, allDravivoObjects, childOMElement);
                    break;
                case CHOICE:
                    for (IDravivoObject childDravivoObject : childObjects)
                        exportChoice(nestedChildMapping, childDravivoObject, allDravivoObjects, childOMElement);
                    break;
                default:
                    throw new DravivoRuntimeException("Unknown mapping element type " + nestedChildMapping.getElementType());
            }
        }
        allDravivoObjects.pop();
    }

    /**
     * Keeps the most specific alternative whose entity core.isSubClassOf accepts for the object's
     * meta object. A later match replaces the current one only when core.isSubClassOf accepts the
     * current entity against the later one, so among unrelated matches the first wins. Example:
     * with alternatives Animal then Dog for a Dog object, Animal matches first and Dog replaces
     * it.
     */
    private void exportChoice(ModelObjectMappingElement mapping, IDravivoObject dravivoObject, Stack<IDravivoObject> allDravivoObjects, OMElement childOMElement) throws CoreException {
        IMetaObject currentObjectMetaObject = dravivoObject.getMetaObject();
        ModelObjectMappingElement matchedMapping = null;
        for (ModelMappingElement choiceMappingElement : mapping.getChildren()) {
            // Every child of a choice mapping must be an object mapping; otherwise the cast fails.
            ModelObjectMappingElement choiceMapping = (ModelObjectMappingElement) choiceMappingElement;
            IMetaObject choiceMetaObject = core.getMetaObject(choiceMapping.getEntity());
            if (core.isSubClassOf(choiceMetaObject, currentObjectMetaObject)) {
                if (matchedMapping == null) {
                    matchedMapping = choiceMapping;
                } else {
                    if (core.isSubClassOf(core.getMetaObject(matchedMapping.getEntity()), choiceMetaObject)) {
                        matchedMapping = choiceMapping;
                    }
                }
            }
        }
        if (matchedMapping == null) {
            throw new DravivoRuntimeException("Choice did not find a matching type.");
        }
        exportObjectElement(matchedMapping, dravivoObject, allDravivoObjects, childOMElement);
    }

    /**
     * When lookupParent is false, parentMapping is never read thanks to the short-circuit, which
     * is why exportValueOrList can pass null for it.
     */
    private void writeMissingObject(ModelObjectMappingElement mapping, ModelObjectMappingElement parentMapping, OMElement childOMElement, boolean lookupParent) {
        if (lookupParent && parentMapping.getNillable()) {
            childOMElement.addAttribute("nil", "true", xsiNamespace);
        } else if (mapping.getNillable()) {
            OMElement element = createElement(mapping.getPath(), childOMElement);
            element.addAttribute("nil", "true", xsiNamespace);
        } else {
            // The message names the container element, because the missing element itself was
            // never created.
            throw new DravivoRuntimeException("Could not find any objects to fill element '" + childOMElement.getQName().toString() + "'");
        }
    }

    /**
     * A non-empty association path is followed from the current object. Otherwise the mapping's
     * custom handler supplies the objects, with arguments taken from the ancestor stack.
     */
    private List<IDravivoObject> retrieveChildObjects(IDravivoObject dravivoObject, Stack<IDravivoObject> allDravivoObject, ModelObjectMappingElement mapping) throws CoreException {
        if (!mapping.getAssociation().isEmpty())
            return core.retrieveByPath(context, dravivoObject, mapping.getAssociation());
        else {
            return executeCustomHandler(allDravivoObject, mapping);
        }
    }

    /**
     * For each handler parameter, picks an ancestor counted from the top of the stack and names
     * the argument after the part of the parameter name following its last '.'. A single object
     * result is wrapped in a list, a list is returned as is, and null stays null, which the caller
     * reports as missing. Any other result type yields an empty list.
     */
    private List<IDravivoObject> executeCustomHandler(List<IDravivoObject> objectList, ModelObjectMappingElement mapping) throws CoreException {
        List<IDravivoObject> returnList = new ArrayList<IDravivoObject>();
        ModelMappingMicroflowCall microflowCallMapping = mapping.getCustomHandlerCall();
        Map<String, Object> arguments = new HashMap<String, Object>();
        for (ModelMappingMicroflowCallParameter parameterMapping : microflowCallMapping.getParameterMappings()) {
            int level = getAdjustedParentLevel(mapping, parameterMapping);
            // Example: with the stack [root, order, line] and an adjusted level of 2, the index is
            // 3 - 2 = 1, which picks order. A level larger than the stack size fails with an index
            // error.
            IDravivoObject argument = objectList.get(objectList.size() - level);
            arguments.put(StringUtils.substringAfterLast(parameterMapping.getParameter(), "."), argument);
        }
        Object result = core.execute(context, microflowCallMapping.getMicroflow(), false, arguments);
        if (result instanceof IDravivoObject) {
            returnList.add((IDravivoObject) result);
        } else if (result instanceof List) {
            returnList = (List<IDravivoObject>) result;
        } else if (result == null) {
            returnList = null;
        }
        return returnList;
    }

    /**
     * Returns the element created for an element-style value. It returns null when the value went
     * into content or an attribute, or was skipped because it is null and minOccurs is 0. A null
     * value with minOccurs above 0 becomes xsi:nil when nillable, and element mappings reject it
     * otherwise.
     */
    private OMElement exportValueElement(ModelValueMappingElement mapping, IDravivoObject dravivoObject, OMElement parentOMElement, ModelValueMappingElement lastExportedValueMapping, OMElement lastOMElement) throws CoreException {
        OMElement valueElement = null;
        String attributeValueStr = getValueAsString(dravivoObject, mapping, context);
        if (attributeValueStr == null && mapping.getMinOccurs() == 0) {
            return valueElement;
        }
        if (mapping.getIsContent()) {
            parentOMElement.setText(attributeValueStr);

        } else if (mapping.getIsXmlAttribute()) {
            // Attribute paths end in element|attribute, so the path needs at least two segments.
            // The last segment names the attribute, and the one before it names the owning element
            // with any prefix up to ':' dropped. Example: 'a|ns:item|id' gives attribute 'id' for
            // element 'item'.
            String[] path = StringUtils.split(mapping.getPath(), "|");
            String attributeName = path[path.length - 1];
            String elementName = path[path.length - 2];
            int attributeElementSeparatorIndex = elementName.lastIndexOf(':');
            if (attributeElementSeparatorIndex != -1) {
                elementName = elementName.substring(attributeElementSeparatorIndex + 1);
            }
            // The attribute goes on the element just exported when that element's local name
            // matches; otherwise it goes on the parent element. If the previous mapping matched
            // but produced no element because its optional value was null, the attribute is not
            // written.
            if (lastExportedValueMapping != null && elementName.equals(getLocalName(lastExportedValueMapping.getPath()))) {
                if (lastOMElement != null) {
                    lastOMElement.addAttribute(attributeName, attributeValueStr, null);
                }
            } else {
                parentOMElement.addAttribute(attributeName, attributeValueStr, null);
            }
        } else {
            OMElement childOMElement = createElement(mapping.getPath(), parentOMElement);
            if (attributeValueStr == null) {
                if (mapping.getNillable()) {
                    childOMElement.addAttribute("nil", "true", xsiNamespace);
                } else {
                    throw new DravivoRuntimeException("Creating XML with a null parameter is not allowed (" + mapping.getPath() + " = null)");
                }
            } else {
                // String values go into CDATA sections so markup characters need no escaping.
                // AnyType values are tagged with xsi:type xsd:string, and all other types are
                // written as plain text.
                if (mapping.getXmlPrimitiveType().name().equalsIgnoreCase("String")) {
                    appendCdataText(attributeValueStr, childOMElement);
                } else {
                    if (mapping.getXmlPrimitiveType().name().equalsIgnoreCase("AnyType")) {
                        childOMElement.addAttribute(factory.createOMAttribute("type", xsiNamespace, "xsd:string"));
                    }
                    childOMElement.setText(attributeValueStr);
                }
            }
            valueElement = childOMElement;
        }
        return valueElement;
    }

    /**
     * Because ']]>' cannot occur inside a CDATA section, the text is split at each occurrence and
     * the sequence is spread over two sections: one ending in ']]' and the next starting with '>'.
     * Example: 'a]]>b' gives the sections 'a]]', '>' and 'b'.
     */
    private void appendCdataText(String attributeValueStr, OMElement childOMElement) {
        if (attributeValueStr.isEmpty()) // prevent empty cdata blocks.
            return;

        String[] segments = StringUtils.splitByWholeSeparatorPreserveAllTokens(attributeValueStr, "]]>");
        for (int i = 0; i < segments.length - 1; ) {
            factory.createOMText(childOMElement, segments[i++] + "]]", OMNode.CDATA_SECTION_NODE);
            factory.createOMText(childOMElement, ">", OMNode.CDATA_SECTION_NODE);
        }
        factory.createOMText(childOMElement, segments[segments.length - 1], OMNode.CDATA_SECTION_NODE);
    }

    /**
     * A non-empty converter name routes the value through that converter; otherwise the stored
     * attribute value is formatted according to its primitive type. A null result means the value
     * is absent.
     */
    private String getValueAsString(IDravivoObject dravivoObject, ModelValueMappingElement mapping, IContext context) throws CoreException {
        String attributeName = Paths.getAttributeName(mapping.getAttribute());
        String attributeValueStr;
        if (!"".equals(mapping.getConverter())) {
            attributeValueStr = convertValue(mapping, dravivoObject, attributeName, context);
        } else {
            attributeValueStr = getPrimitiveValueAsString(dravivoObject, attributeName, mapping.getXmlPrimitiveType());
        }
        return attributeValueStr;
    }

    /**
     * Every input parameter of the converter receives the same attribute value, whatever its name.
     * A Date result is formatted for the mapped XML type, and other non-null results use
     * String.valueOf.
     */
    private String convertValue(ModelValueMappingElement mapping, IDravivoObject dravivoObject, String attributeName, IContext context) throws CoreException {
        Map<String, Object> arguments = new HashMap<String, Object>();
        Map<String, ?> inputParameters = core.getInputParameters(mapping.getConverter());
        Object argument = dravivoObject.getValue(context, attributeName);
        for (String key : inputParameters.keySet()) {
            arguments.put(key, argument);
        }
        Object returnVal = core.execute(context, mapping.getConverter(), false, arguments);
        String attributeValueStr;
        if (returnVal instanceof Date)
            attributeValueStr = formatDate(mapping.getXmlPrimitiveType(), (Date) returnVal);
        else {
            attributeValueStr = returnVal != null ? String.valueOf(returnVal) : null;
        }
        return attributeValueStr;
    }

    /**
     * DateTime attributes are formatted as XML date or dateTime in UTC. Binary attributes always
     * go through parseValueToString, even when unset. Other attributes yield null when their value
     * is null.
     */
    private String getPrimitiveValueAsString(IDravivoObject dravivoObject, String attributeName, ModelXmlPrimitiveType expectedXmlType) {
        String valueStr = null;
        IMetaPrimitive primitive = core.getMetaObject(dravivoObject.getType()).getMetaPrimitive(attributeName);
        IDravivoObjectMember<?> member = dravivoObject.getMember(context, attributeName);
        if (primitive.getType() == IMetaPrimitive.PrimitiveType.DateTime) {
            Date attributeValue = (Date) member.getValue(context);
            if (attributeValue != null) {
                valueStr = formatDate(expectedXmlType, attributeValue);
            }
        } else if (primitive.getType() == IMetaPrimitive.PrimitiveType.Binary) {
            valueStr = member.parseValueToString(context);
        } else if (member.getValue(context) != null)
            valueStr = member.parseValueToString(context);
        return valueStr;
    }

    /**
     * Uses only the last '|' segment of the path, where a '^' separates the element name from an
     * xsi:type name. Example: 'a|b^t' creates element 'b' typed from 't'. For a typed element, the
     * type's namespace is declared on the element, and inside the xsi:type value the namespace URI
     * is replaced by its prefix.
     */
    private OMElement createElement(String path, OMContainer childOMElement) {
        if (path.contains("|"))
            path = StringUtils.substringAfterLast(path, "|");
        String typeName = null;
        if (path.contains("^")) {
            typeName = StringUtils.substringAfter(path, "^");
        }
        if (path.contains("^")) {
            path = StringUtils.substringBefore(path, "^");
        }
        QName qname = QNameUtil.toQName(path);
        OMElement element = factory.createOMElement(qname, childOMElement);
        if (typeName != null) {
            qname = QNameUtil.toQName(typeName);
            element.declareNamespace(qname.getNamespaceURI(), qname.getPrefix());
            element.addAttribute("type", StringUtils.replace(typeName, qname.getNamespaceURI(), qname.getPrefix()), xsiNamespace);
        }
        return element;
    }

    /**
     * Strips the path the same way createElement does, so the result compares directly with the
     * element segment of an attribute mapping's path.
     */
    private String getLocalName(String elementpath) {
        if (elementpath.contains("|"))
            elementpath = StringUtils.substringAfterLast(elementpath, "|");

        if (elementpath.contains("^")) {
            elementpath = StringUtils.substringBefore(elementpath, "^");
        }

        return QNameUtil.toQName(elementpath).getLocalPart();
    }

    /**
     * Walks up levelOfParent containers from the current mapping and subtracts one for each
     * container with an empty entity, since such wrappers push nothing on the ancestor stack.
     * Example: level 2 where the first container is a wrapper gives 1, which reaches the object of
     * the second container.
     */
    private int getAdjustedParentLevel(ModelObjectMappingElement currentMapping, ModelMappingMicroflowCallParameter microflowCallMapping) {
        // containers without an entity do not count as a parent level
        int adjustedLevel = microflowCallMapping.getLevelOfParent();
        ModelObjectMappingElement parentMapping = currentMapping.getContainerAsObjectMappingElement();
        for (int i = 0; i < microflowCallMapping.getLevelOfParent(); i++) {
            if (parentMapping != null && "".equals(parentMapping.getEntity()))
                adjustedLevel--;
            if (parentMapping != null)
                parentMapping = parentMapping.getContainerAsObjectMappingElement();
        }
        return adjustedLevel;
    }

    /**
     * DATE uses yyyy-MM-dd, and DATETIME uses a millisecond timestamp with a literal Z. Both are
     * formatted in UTC so that the Z holds.
     */
    private String formatDate(ModelXmlPrimitiveType expectedXmlType, Date attributeValue) {
        String format = null;
        if (ModelXmlPrimitiveType.DATE.equals(expectedXmlType))
            format = "yyyy-MM-dd";
        else if (ModelXmlPrimitiveType.DATETIME.equals(expectedXmlType))
            format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        // SimpleDateFormat keeps mutable state, so a new instance per call is never shared between
        // threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(TimeZoneUtil.getUTCTimeZone());
        return dateFormat.format(attributeValue);
    }
}
