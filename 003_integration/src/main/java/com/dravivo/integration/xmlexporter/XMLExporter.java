/*
 * Builds Axiom XML from a Dravivo object graph by walking a domain-to-XML mapping tree, starting
 * from the first element of the named mapping. Object mappings either add a wrapper element and
 * recurse with the same object, or fetch child objects by association path or by microflow and
 * export each one, picking the most specific subtype for choice elements. Value mappings read one
 * attribute, either directly or through a converter microflow, and write it as element text, an
 * attribute or the parent's content. A stack of ancestor objects lets microflow parameters refer
 * to objects higher in the graph. Missing values are skipped, nil-marked or rejected, depending on
 * minOccurs and nillable.
 */
package com.dravivo.integration.xmlexporter;

import com.dravivo.core.CoreException;
import com.dravivo.core.component.ICore;
import com.dravivo.integration.Integration;
import com.dravivo.integration.model.mappings.ModelMappingElement;
import com.dravivo.integration.model.mappings.ModelMappingMicroflowCall;
import com.dravivo.integration.model.mappings.ModelMappingMicroflowCallParameter;
import com.dravivo.integration.model.mappings.ModelObjectMappingElement;
import com.dravivo.integration.model.mappings.ModelValueMappingElement;
import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType;
import com.dravivo.integration.xml.XmlNamespaces;
import com.dravivo.integration.xml.XmlUtil;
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
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMContainer;
import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds an Axiom tree from Dravivo objects by following a domain-to-XML mapping. Nil values are
 * written as xsi:nil attributes.
 */
public class XMLExporter
{
	private final IContext context;
	private final OMFactory factory;
	/**
	 * Prefix "xsi" bound to the 2001 schema-instance URI; it is used for every nil and type
	 * attribute written here.
	 */
	private final OMNamespace xsi;
	private final ICore core;
	private final Integration integration;

	public XMLExporter(Integration integration, ICore core,
			IContext context, OMFactory factory) 
	{
		this.integration = integration;
		this.core = core;
		this.context = context;
		this.factory = factory;
		xsi = this.factory.createOMNamespace(
				XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE, "xsi");
	}

	/**
	 * The root element is mapped without the entity type check that exportDravivoObject applies.
	 * The document is created inside doPrivileged, so an installed security manager checks only
	 * this class's permissions.
	 */
	public OMDocument export(String mappingName, IDravivoObject inputObject) throws CoreException
	{
	    final OMFactory factory = this.factory;
	    OMDocument document = AccessController
                .doPrivileged(new PrivilegedAction<OMDocument>() {

                    @Override
                    public OMDocument run() {
                        return factory.createOMDocument();
                    }
                });

	    // Note that we assume here that we always have a single toplevel element mapping.
	    ModelObjectMappingElement tle = (ModelObjectMappingElement) integration.getDomainToXMLMapping(mappingName).getElements().get(0);

	    // Instantiate the toplevel element and let its children be mapped
	    OMElement documentRoot = createElement(tle.getPath(), document);
	    handleChildMappingElements(tle, inputObject, new Stack<IDravivoObject>(), documentRoot);

	    return document;
	}

	/**
	 * Dispatch order: a single object; a list, with each item exported under documentRoot with its
	 * own empty stack; null with a nillable mapping, giving a nil element; any other non-null
	 * value, which throws; and null with minOccurs 1, giving an empty element. Null with minOccurs
	 * other than 1 writes nothing.
	 */
	public void export(String mappingName, Object inputArgument, OMElement documentRoot) throws CoreException {
		ModelObjectMappingElement tle = (ModelObjectMappingElement) integration.getDomainToXMLMapping(mappingName).getElements().get(0);

		if (inputArgument instanceof IDravivoObject) {
			exportDravivoObject(tle, (IDravivoObject)inputArgument, new Stack<IDravivoObject>(), documentRoot);
		} else if (inputArgument instanceof List<?>) {
			for (IDravivoObject mxObject : (List<IDravivoObject>) inputArgument) {
				exportDravivoObject(tle, mxObject, new Stack<IDravivoObject>(), documentRoot);
			}
		} else if (inputArgument == null && tle.getNillable()) {
			// A null parent with isPartOfAnArray false sends handleNullValue to its nillable
			// branch.
			handleNullValue(tle, null, documentRoot, false);
		}else if(inputArgument != null) {
				throw new DravivoRuntimeException("Mapping object type '" + 
						tle.getEntity() +  "' does not correspond with argument [" +
								inputArgument + "]");
		} else if (tle.getMinOccurs() == 1) {	
			createElement(tle.getPath(), documentRoot);
		}
	}

	private void exportDravivoObject(ModelObjectMappingElement objectMappingElement, 
			IDravivoObject object, Stack<IDravivoObject> stack, OMElement parent)
	throws CoreException 
	{
		// The object is accepted only when the core confirms its type against the mapping's
		// entity, the same test that handleChoiceMappingElement uses to match candidates.
		if (core.isSubClassOf(objectMappingElement.getEntity(), object.getType())) {
			OMElement element = createElement(objectMappingElement.getPath(), parent);
			handleChildMappingElements(objectMappingElement, object, stack, element);
		}  else {
			throw new DravivoRuntimeException("Mapping object type '" + 
					objectMappingElement.getEntity() +  "' does not correspond with argument object type [" +
							object.getType()+ "]");
		}
	}

	/**
	 * Children are handled in mapping order. previousElement remembers the last element created by
	 * a value mapping, so that an attribute mapping right after it can attach to that element.
	 * Attribute and content mappings do not update it.
	 */
	private void handleChildMappingElements(
			ModelObjectMappingElement objectMappingElement,
			IDravivoObject mxObject, Stack<IDravivoObject> stack,
			OMElement outputParent) throws CoreException 
	{
		ModelValueMappingElement previousValueMapping = null;
		OMElement previousElement = null;
		for (ModelMappingElement modelMappingElement : objectMappingElement.getChildren()) {
			if (modelMappingElement instanceof ModelObjectMappingElement) {
				handleMappingElementContainerElement(objectMappingElement, mxObject, stack,
						outputParent, (ModelObjectMappingElement) modelMappingElement);
			} else if (modelMappingElement instanceof ModelValueMappingElement) {
				ModelValueMappingElement valueMapping = (ModelValueMappingElement) modelMappingElement;
				OMElement element = handleValueMappingElement(valueMapping, mxObject, outputParent, previousValueMapping, previousElement);
				if (!valueMapping.getIsXmlAttribute() && !valueMapping.getIsContent()) {
					previousElement = element;
					previousValueMapping = valueMapping;
				}
			}
		}
	}

	private void handleMappingElementContainerElement(
			ModelObjectMappingElement objectMappingElement,
			IDravivoObject mxObject, Stack<IDravivoObject> stack,
			OMElement outElement,
			ModelObjectMappingElement modelObjectMappingElement)
	throws CoreException {
		//Container element
		if ("".equals(modelObjectMappingElement.getEntity())) {
			OMElement newParent = createElement(modelObjectMappingElement.getPath(), outElement);
			handleChildMappingElements(modelObjectMappingElement, mxObject, stack, newParent);
		} else {
			handleObjectMappingElement(objectMappingElement, mxObject, stack, outElement,
					modelObjectMappingElement);
		}
	}

	private void handleObjectMappingElement(
			ModelObjectMappingElement objectMappingElement,
			IDravivoObject mxObject, Stack<IDravivoObject> stack,
			OMElement outElement,
			ModelObjectMappingElement modelObjectMappingElement)
	throws CoreException 
	{
		// The current object is pushed before fetching, so that microflow parameters can index it
		// as an ancestor. The pop after the loop keeps the stack at the depth of the mapping tree.
		stack.push(mxObject);
		List<IDravivoObject> objects = getChildObjects(mxObject, stack, modelObjectMappingElement);

		// Either dispatch single or multiple objects into the exportDravivoObject - method
		if (objects == null) {
			handleNullValue(modelObjectMappingElement, objectMappingElement, outElement, true);
		} else {
            switch (modelObjectMappingElement.getElementType()) {
                case OBJECT:
                    for (IDravivoObject object : objects) {
                        exportDravivoObject(modelObjectMappingElement, object, stack, outElement);
                    }
                    break;
                case CHOICE:
                    for (IDravivoObject object : objects) {
                        handleChoiceMappingElement(modelObjectMappingElement, object, stack, outElement);
                    }
                    break;
                default:
                    throw new DravivoRuntimeException("Unknown mapping element type " + modelObjectMappingElement.getElementType());
            }
        }

        stack.pop();
    }

    /**
     * Keeps the most specific candidate: one whose entity matches the object replaces the current
     * best when it is a subtype of that best. For a Dog object with candidates Animal then Dog,
     * Animal is taken first and Dog then replaces it; in the order Dog then Animal, Dog stays.
     * Every child must be an object mapping, because of the cast.
     */
    private void handleChoiceMappingElement(
            ModelObjectMappingElement modelChoiceMappingElement,
            IDravivoObject mxObject,
            Stack<IDravivoObject> stack,
            OMElement outElement)
            throws CoreException {
        // Match all child mapping elements of this choice element;
        //   - see whether they match the metaclasses
        //   - see which one of them is "closest" to the object
        IMetaObject objectType = mxObject.getMetaObject();
        ModelObjectMappingElement bestMatchObjectMapping = null;
        for (ModelMappingElement mappingCandidate : modelChoiceMappingElement.getChildren()) {
            ModelObjectMappingElement candidate = (ModelObjectMappingElement) mappingCandidate;
            IMetaObject candidateType = core.getMetaObject(candidate.getEntity());
            if (!core.isSubClassOf(candidateType, objectType)) {
                continue;
            }
            if (bestMatchObjectMapping == null
                    || core.isSubClassOf(core.getMetaObject(bestMatchObjectMapping.getEntity()), candidateType)) {
                bestMatchObjectMapping = candidate;
            }
        }

        if (bestMatchObjectMapping == null) {
            throw new DravivoRuntimeException("Choice did not find a matching type.");
        }

        exportDravivoObject(bestMatchObjectMapping, mxObject, stack, outElement);
    }

    private void handleNullValue(ModelObjectMappingElement modelObjectMappingElement, ModelObjectMappingElement parent, OMElement outElement, boolean isPartOfAnArray) {
        // In the array case the nil attribute goes on outElement itself and no new element is
        // created.
        if (isPartOfAnArray && parent.getNillable()) {
            // For arrays, only generate nil when the container element is nillable.
            outElement.addAttribute(
                    "nil",
                    "true",
                    xsi);
        } else if (modelObjectMappingElement.getNillable()){
            OMElement newElement = createElement(modelObjectMappingElement.getPath(), outElement);
            newElement.addAttribute(
                    "nil",
                    "true",
                    xsi);
        } else {
            throw new DravivoRuntimeException("Could not find any objects to fill element '" + outElement.getQName().toString() + "'");
        }
    }

    private List<IDravivoObject> getChildObjects(IDravivoObject mxObject,
			Stack<IDravivoObject> stack,
			ModelObjectMappingElement modelObjectMappingElement)
	throws CoreException 
	{
		List<IDravivoObject> objects;

		// A non-empty association path takes precedence; otherwise the mapping's custom microflow
		// supplies the objects.
		if (!modelObjectMappingElement.getAssociation().isEmpty()) {
			// Retrieve child objects 
			objects = core.retrieveByPath(context, mxObject, modelObjectMappingElement.getAssociation());
		} else {
			objects = getChildObjectsByMicroflow(stack, modelObjectMappingElement);
		}
		return objects;
	}

	private List<IDravivoObject> getChildObjectsByMicroflow(List<IDravivoObject> stack,
			ModelObjectMappingElement modelObjectMappingElement)
	throws CoreException 
	{
		List<IDravivoObject> objects = new ArrayList<IDravivoObject>();

		// Get the microflow to use
		ModelMappingMicroflowCall microflowCall = modelObjectMappingElement.getCustomHandlerCall();

		// Get the parameters and feed them with the parameters
		Map<String, Object> input = new HashMap<String, Object>();
		for (ModelMappingMicroflowCallParameter mcp : microflowCall.getParameterMappings()) {
			// The level counts back from the stack top, so level 1 is the object just pushed: with
			// a size of 3 it reads index 2.
			int levelOfParent = getActualParentLevel(modelObjectMappingElement, mcp);
			// Only the text after the last "." names the parameter, so "A.B.Order" becomes
			// "Order".
			String parameterName = StringUtils.substringAfterLast(mcp.getParameter(), ".");

			// Store the value
			input.put(parameterName, stack.get(stack.size() - levelOfParent));
		}

		// Execute the microflow
		Object o = core.execute(context, microflowCall.getMicroflow(), false, input);
		// Handle return value
		if (o instanceof IDravivoObject) {
			objects.add((IDravivoObject) o);
		} else if (o instanceof List<?>) {
			objects = (List<IDravivoObject>) o;
		} else if (o == null) {
			objects = null;
		}
		return objects;
	}

    private OMElement handleValueMappingElement(
            ModelValueMappingElement valueMappingElement,
            final IDravivoObject object,
            final OMElement parent,
            final ModelValueMappingElement previousSibling,
            OMElement previousElement)
            throws CoreException
    {
        OMElement createdElement = null;
        String value = getValue(object, valueMappingElement, context);
        String stringValue = value;
        // Null with minOccurs 0 writes nothing and returns null, so the caller's previousElement
        // becomes null.
        if (value == null) {
            if (valueMappingElement.getMinOccurs() == 0) {
                return createdElement;
            }
        }
        if (valueMappingElement.getIsContent()) {
            parent.setText(stringValue);
        } else if (valueMappingElement.getIsXmlAttribute()) {
            // The last path segment is the attribute name and the one before it is the owning
            // element's name, so at least two segments are needed. For "a|ns:Item|code" after a
            // value mapping whose path ends in "Item", code is added to that sibling element
            // rather than to the parent.
            String xmlAttribute = valueMappingElement.getPath();
            String[] elements = StringUtils.split(xmlAttribute, "|");
            String attrName = elements[elements.length - 1];
            String localElementName = elements[elements.length - 2];
            int posOfColon = localElementName.lastIndexOf(':');
            if (posOfColon != -1) {
                localElementName = localElementName.substring(posOfColon + 1);
            }
            // It could be that the attribute is a sibling; see if the previous element has the name of the
            // last element in the attributePath
            if (previousSibling == null || !localElementName.equals(getLocalName(previousSibling.getPath()))) {
                parent.addAttribute(attrName, stringValue, null);
            } else if (previousElement != null){
                // Add the attribute to the actual element
                previousElement.addAttribute(attrName, stringValue, null);
            }
        } else {
            // We might need to create sub elements for the path.
            OMElement valueElement = createElement(valueMappingElement.getPath(), parent);
            if (value == null) {
                if (valueMappingElement.getNillable()) {
                    valueElement.addAttribute(
                            "nil",
                            "true",
                            xsi);
                } else {
                    throw new DravivoRuntimeException("Creating XML with a null parameter is not allowed (" + valueMappingElement.getPath() + " = null)");
                }
            } else {
                // String values go out as CDATA, AnyType values get xsi:type="xsd:string", and all
                // other types become plain text.
                if (valueMappingElement.getXmlPrimitiveType().name().equalsIgnoreCase("String")) {
                    writeAttributeCDATAEncoded(stringValue, valueElement);
                } else {
                    if (valueMappingElement.getXmlPrimitiveType().name().equalsIgnoreCase("AnyType")) {
                        valueElement.addAttribute(factory.createOMAttribute("type", xsi, "xsd:string"));
                    }
                    valueElement.setText(stringValue);
                }
			}
			createdElement = valueElement;
		}
		return createdElement;
	}

	private void writeAttributeCDATAEncoded(String value, OMElement element)
	{
		// An empty value adds no text node, which leaves an empty element.
		if (value.isEmpty()) {
			return;
		} else {
			// A CDATA block cannot contain ]]>, so the value is split around each occurrence
			// and the parts are written in separate blocks.
			String[] occurrencesOfUnwantedString = StringUtils.splitByWholeSeparatorPreserveAllTokens(value, "]]>");
			for (int i = 0; i < occurrencesOfUnwantedString.length - 1; i++) {
				factory.createOMText(element, occurrencesOfUnwantedString[i] + "]]", XMLStreamReader.CDATA);
				factory.createOMText(element, ">", XMLStreamReader.CDATA);
			}
			factory.createOMText(element, occurrencesOfUnwantedString[occurrencesOfUnwantedString.length - 1], XMLStreamReader.CDATA);

		}
	}

	private String getValue(IDravivoObject object,
			ModelValueMappingElement valueMappingElement, IContext context)
	throws CoreException 
	{
		// Get data from microflow or directly from object?
		String value;
		String attributeName = Paths.getAttributeName(valueMappingElement.getAttribute());
		// A non-empty converter name routes the value through that microflow.
		if (!"".equals(valueMappingElement.getConverter())) {
			value = getValueByMicroflow(valueMappingElement, object, attributeName, context);
		} else {
			value = getValueByDravivoObject(object, attributeName, valueMappingElement.getXmlPrimitiveType());
		}

		return value;
	}

	private String getValueByMicroflow(
			ModelValueMappingElement valueMappingElement,
			IDravivoObject object, String attributeName, IContext context)
	throws CoreException 
	{
		Map<String, Object> microflowInput = new HashMap<String, Object>();
		// Every input parameter of the converter receives the same attribute value, whatever its
		// name.
		Map<String, ?> microflowInputParameterNames = core.getInputParameters(valueMappingElement.getConverter());
		Object attributeValue = object.getValue(context, attributeName);

		// Fill the microflow parameters
		for (String microflowParamName : microflowInputParameterNames.keySet()) {
			microflowInput.put(microflowParamName, attributeValue);
		}

		// Execute microflow to get the XML attribute value
		Object o = core.execute(context, valueMappingElement.getConverter(), false, microflowInput);
		String value;
		// A Date result is formatted by the mapping's XML type, null stays null, and anything else
		// goes through String.valueOf.
		if (o instanceof Date) {
			// Take into account the preferred format
			o = convertDateToString(valueMappingElement.getXmlPrimitiveType(), (Date) o);
			value = (String) o;
		} else if (o != null) {
			value = String.valueOf(o);
		} else {
			value = null;
		}
		return value;
	}

	private String getValueByDravivoObject(IDravivoObject object,
			String attributeName, ModelXmlPrimitiveType preferredType) 
	{
		// No microflow.. directly get the value of the attribute
		String value = null;

		IMetaPrimitive primitiveType = core.getMetaObject(object.getType()).getMetaPrimitive(attributeName);

		IDravivoObjectMember<?> member = object.getMember(context, attributeName);
		// DateTime values are formatted by the XML type, Binary values are converted even when
		// empty, and other values are converted only when non-null.
		if (primitiveType.getType() == IMetaPrimitive.PrimitiveType.DateTime) {
			// Grab the date and format it according to the xml primitive type (i.e. we do
			// not use the original field type string representation)
			Date date = (Date) member.getValue(context);
			value = date != null ? convertDateToString(preferredType, date) : null;
		} else if(primitiveType.getType() == IMetaPrimitive.PrimitiveType.Binary) {
			value = member.parseValueToString(context);
		} else {
			if (member.getValue(context) != null){
				value = member.parseValueToString(context);
			}
		}
		return value;
	}

	/**
	 * Only the last "|" segment is created, directly under parent; intermediate segments are not
	 * built. For "urn:a:Order^urn:b:Special", an Order element is created in urn:a, the prefix for
	 * urn:b (for example ns2) is declared on it, and the URI in the type value is replaced by that
	 * prefix, giving xsi:type="ns2:Special".
	 */
	private OMElement createElement(String path, OMContainer parent) 
	{
		String localName = path;
		String anyTypeAttributeValue = null;

		if (localName.contains("|")) {
			localName = StringUtils.substringAfterLast(localName, "|");
		}

		if (localName.contains("^")) {
			anyTypeAttributeValue = StringUtils.substringAfter(localName, "^");
			localName = StringUtils.substringBefore(localName, "^");
		}

		QName childQName = XmlUtil.getQName(localName);
		OMElement elem = factory.createOMElement(childQName, parent);

		// Handle the anytype
		if (anyTypeAttributeValue != null) {
            QName anyTypeQName = XmlUtil.getQName(anyTypeAttributeValue);
            elem.declareNamespace(anyTypeQName.getNamespaceURI(), anyTypeQName.getPrefix());
			elem.addAttribute(
					"type", 
					StringUtils.replace(anyTypeAttributeValue, anyTypeQName.getNamespaceURI(), anyTypeQName.getPrefix()), 
					xsi);
		}

		return elem;
	}

	/**
	 * Same parsing as createElement but without building anything; used to compare sibling names.
	 */
	private String getLocalName(String path)
	{
		String localName = path;

		if (localName.contains("|")) {
			localName = StringUtils.substringAfterLast(localName, "|");
		}

		if (localName.contains("^")) {
			localName = StringUtils.substringBefore(localName, "^");
		}

		QName qn = XmlUtil.getQName(localName);
		return qn.getLocalPart();
	}

	/**
	 * Walks up the mapping containers as many steps as the configured level and subtracts one for
	 * each wrapper element, because wrappers push nothing on the stack. For example, level 2 with
	 * a wrapper as the first ancestor yields 1.
	 */
	private int getActualParentLevel(ModelObjectMappingElement modelObjectMappingElement,
			ModelMappingMicroflowCallParameter mcp) 
	{
		// Note that an empty entity means that this is just a container element - not a real object to pass on..
		int levelOfParent = mcp.getLevelOfParent();
		ModelObjectMappingElement omeToTraverse = modelObjectMappingElement.getContainerAsObjectMappingElement();
		for (int i = 0; i < mcp.getLevelOfParent() ; i++) {
			if (omeToTraverse != null && "".equals(omeToTraverse.getEntity())) {
				levelOfParent--;
			}
			if (omeToTraverse != null) {
				omeToTraverse = omeToTraverse.getContainerAsObjectMappingElement();
			}
		}
		return levelOfParent;
	}
    
    private String convertDateToString(ModelXmlPrimitiveType preferredType, Date date)
    {
        String returnValue = null;
        String formatPattern = null;
        // DATE gives "yyyy-MM-dd" and DATETIME gives milliseconds with a literal Z. Formatting in
        // UTC makes the Z suffix accurate.
        if (ModelXmlPrimitiveType.DATE.equals(preferredType)) {
            // Set date format pattern
            formatPattern = "yyyy-MM-dd";
        } else if (ModelXmlPrimitiveType.DATETIME.equals(preferredType)) {
            // Set datetime format pattern
            formatPattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        }

        // Convert the date to string
        SimpleDateFormat dateFormat = new SimpleDateFormat(formatPattern);
        dateFormat.setTimeZone(TimeZoneUtil.getUTCTimeZone());
        returnValue = dateFormat.format(date);
        return returnValue;
    }

}
