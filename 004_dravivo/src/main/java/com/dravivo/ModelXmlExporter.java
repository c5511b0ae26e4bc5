/*
 * Turns Dravivo objects into an Axiom XML tree by walking a domain-to-XML mapping tree. Object
 * mapping elements become XML elements, and value mapping elements become child elements,
 * attributes or text. Container children are filled from an association path or from an obtain
 * microflow. buildDocument and fillRootElement both fetch the mapping's root through the
 * Integration and start the recursion. From there, mapObject checks the type and creates the
 * element, mapChildren walks the mapping's children, and mapAssociatedObjects and mapChoice
 * descend into related objects. A Stack of ancestor objects is pushed before and popped after each
 * association step, so microflow parameters can refer to parent levels.
 */
package com.dravivo;

import com.dravivo.core.CoreException;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.integration.Integration;
import com.dravivo.integration.model.exportmappings.IModelMappingElementContainerElement;
import com.dravivo.integration.model.exportmappings.ModelChoiceMappingElement;
import com.dravivo.integration.model.exportmappings.ModelMappingElement;
import com.dravivo.integration.model.exportmappings.ModelMicroflowCall;
import com.dravivo.integration.model.exportmappings.ModelMicroflowCallParameterMapping;
import com.dravivo.integration.model.exportmappings.ModelObjectMappingElement;
import com.dravivo.integration.model.exportmappings.ModelValueMappingElement;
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
import javax.xml.stream.XMLStreamConstants;

import org.apache.axiom.om.OMContainer;
import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds an XML document from Dravivo objects by walking a domain-to-XML export mapping, one
 * mapping element per XML node.
 */
public class ModelXmlExporter
{
	/**
	 * Used for every attribute read, association retrieval and microflow call made during one
	 * export.
	 */
	private final IContext context;
	private final ICore core;
	private final Integration integration;
	/**
	 * The xsi namespace is created once and shared by every xsi:nil and xsi:type attribute this
	 * exporter writes.
	 */
	private final OMNamespace xsiNamespace;
	private final OMFactory factory;

	public ModelXmlExporter(Integration integration, LocalComponent component, IContext context, OMFactory factory)
	{
		this.integration = integration;
		this.core = component.core();
		this.context = context;
		this.factory = factory;
		xsiNamespace = factory.createOMNamespace("http://www.w3.org/2001/XMLSchema-instance", "xsi");
	}

	/**
	 * Creates the root element directly under a new document and then maps its children, so unlike
	 * mapObject no entity type check is done on the root object.
	 */
	public OMDocument buildDocument(String xmlMappingId, IDravivoObject object) throws CoreException
	{
		// The document is created inside AccessController.doPrivileged, so the factory call runs
		// with this class's own permissions rather than those of its callers.
		OMDocument document = AccessController.doPrivileged(createDocumentAction(factory));
		ModelObjectMappingElement rootElement = this.integration.getDomainToXMLMapping(xmlMappingId).getRootElement();
		OMElement rootOMElement = createElement(rootElement.getPath(), document);
		//the root element is created here, so its children are mapped directly
		mapChildren(rootElement, object, new Stack<IDravivoObject>(), rootOMElement);
		return document;
	}

	private static PrivilegedAction<OMDocument> createDocumentAction(final OMFactory factory)
	{
		return new PrivilegedAction<>()
		{	
			@Override
			public OMDocument run()
			{
				return factory.createOMDocument();
			}
		};
	}

	/**
	 * Accepts a single object, a list of objects or null. A single object gives one root element,
	 * and a list gives one root element per object, each with its own empty stack. Null gives an
	 * xsi:nil element when the root is nillable; otherwise it gives an empty element when
	 * minOccurs is 1, and otherwise nothing. Any other non-null argument throws. The nillable
	 * check comes before the minOccurs check.
	 */
	public void fillRootElement(String xmlMappingId, Object rootObjects, OMElement omElement) throws CoreException
	{
		ModelObjectMappingElement rootElement = this.integration.getDomainToXMLMapping(xmlMappingId).getRootElement();

		if(rootObjects instanceof IDravivoObject)
			mapObject(rootElement, (IDravivoObject)rootObjects, new Stack<IDravivoObject>(), omElement);
		else if(rootObjects instanceof List<?>)
		{
			for (IDravivoObject object : (List<IDravivoObject>)rootObjects)
				mapObject(rootElement, object, new Stack<IDravivoObject>(), omElement);
		}
		else if (rootObjects == null && rootElement.getNillable())
		{
			// With a null parent and the flag false, setNilElement decides only on the root's own
			// nillability, which is true here, so it creates the root element with xsi:nil.
			setNilElement(rootElement, null, omElement, false);
		}
		else if (rootObjects == null && rootElement.getMinOccurs() == 1)
		{
			createElement(rootElement.getPath(), omElement);
		}
		else if (rootObjects != null)
			throw new DravivoRuntimeException("Mapping object type '" + rootElement.getEntitySource().getEntity()+"' does not correspond with argument ["+rootObjects+"]");
	}


	/**
	 * Throws when core.isSubClassOf rejects the object's type for the mapped entity; otherwise
	 * creates the element under the given parent and fills it.
	 */
	private void mapObject(ModelObjectMappingElement element, IDravivoObject object, Stack<IDravivoObject> objectStack, OMElement omParentElement) throws CoreException
	{
		//ensure object is of correct type
		if(!core.isSubClassOf(element.getEntitySource().getEntity(), object.getType()))
			throw new DravivoRuntimeException("Mapping object type '" + element.getEntitySource().getEntity()+"' does not correspond with argument object type ["+object.getType()+"]");
	
		//create omElement
		OMElement omElement = createElement(element.getPath(), omParentElement);

		//map children on omElement
		mapChildren(element, object, objectStack, omElement);
	}

	/**
	 * Remembers the last value mapping that produced an element, so a later attribute mapping can
	 * attach to that element. For example, an element child with path "...|Amount" followed by an
	 * attribute with path "...|Amount|currency" puts currency on the Amount element rather than on
	 * omElement.
	 */
	private void mapChildren(ModelObjectMappingElement element, IDravivoObject object, Stack<IDravivoObject> objectStack, OMElement omElement) throws CoreException
	{
		OMElement lastChild = null;
		ModelValueMappingElement lastChildValueMappingElement = null;
		for (ModelMappingElement childMappingElement : element.getChildren())
		{
			if (childMappingElement instanceof ModelValueMappingElement)
			{
				ModelValueMappingElement childValueMappingElement = (ModelValueMappingElement)childMappingElement;
				OMElement omChildElement = mapValue(childValueMappingElement, object, omElement, lastChildValueMappingElement, lastChild);
				// Attribute and content mappings create no element (mapValue returns null for
				// them), so they must not replace the remembered last child.
				if(!childValueMappingElement.getIsXmlAttribute() && !childValueMappingElement.getIsContent())
				{
					lastChild = omChildElement;
					lastChildValueMappingElement = childValueMappingElement;
				}
			}
			else if (childMappingElement instanceof IModelMappingElementContainerElement)
				mapContainerElement(element, object, objectStack, omElement, (IModelMappingElementContainerElement)childMappingElement);
		}
	}

	/**
	 * A container with an empty entity is a pure wrapper: its element is created and its children
	 * are mapped against the same object, without pushing onto the stack. resolveLevel accounts
	 * for this. A choice without an entity is rejected.
	 */
	private void mapContainerElement(ModelObjectMappingElement element, IDravivoObject object, Stack<IDravivoObject> objectStack, OMElement omElement, IModelMappingElementContainerElement childContainerMappingElement) throws CoreException
	{
		if("".equals(childContainerMappingElement.getEntitySource().getEntity()))
		{
			if(childContainerMappingElement instanceof ModelObjectMappingElement)
			{
				OMElement grandChild = createElement(((ModelObjectMappingElement)childContainerMappingElement).getPath(), omElement);
				mapChildren((ModelObjectMappingElement)childContainerMappingElement, object, objectStack, grandChild);
			}
			else
				throw new DravivoRuntimeException("A mapping element without an entity must be an objectMappingElement.");
		}
		else
			mapAssociatedObjects(element, object, objectStack, omElement, childContainerMappingElement);
	}

	/**
	 * The current object is pushed before retrieval, so obtain-microflow parameters at level 1 see
	 * it, and it is popped once all children are written. An empty list writes nothing.
	 */
	private void mapAssociatedObjects(ModelObjectMappingElement modelElement, IDravivoObject mxObject, Stack<IDravivoObject> objectStack, OMElement omChildElement, IModelMappingElementContainerElement childMappingElement) throws CoreException
	{
		objectStack.push(mxObject);
		List<IDravivoObject> associatedObjects = retrieveObjects(mxObject, objectStack, childMappingElement);
		// A null list, for instance from an obtain microflow returning null, goes to
		// setNilElement, which throws unless nil is permitted.
		if (associatedObjects == null)
			setNilElement(childMappingElement, modelElement, omChildElement, true);
		else
		{
			if (childMappingElement instanceof ModelObjectMappingElement)
			{
				for (IDravivoObject child : associatedObjects)
					mapObject((ModelObjectMappingElement)childMappingElement, child, objectStack, omChildElement);
			}
			else if (childMappingElement instanceof ModelChoiceMappingElement)
			{
				for (IDravivoObject child : associatedObjects)
					mapChoice((ModelChoiceMappingElement)childMappingElement, child, objectStack, omChildElement);
			}
			else
				throw new DravivoRuntimeException("Unknown mapping element type "+childMappingElement.getClass());
		}
		objectStack.pop();	
	}

	/**
	 * Among the choice's children whose entity accepts the object (by isSubClassOf, read as in
	 * mapObject), a later candidate replaces the match only when the match's entity accepts it. So
	 * for a Dog object with candidates Animal and Dog, Dog is kept in either order. When no
	 * candidate fits, it throws.
	 */
	private void mapChoice(ModelChoiceMappingElement element, IDravivoObject mxObject, Stack<IDravivoObject> objectStack, OMElement omParentElement) throws CoreException
	{
		IMetaObject objectType = mxObject.getMetaObject();
		ModelObjectMappingElement match = null;
		for(ModelObjectMappingElement childElement : element.getChildren())
		{
			IMetaObject childElementMetaObject = core.getMetaObject(childElement.getEntitySource().getEntity());
			if(core.isSubClassOf(childElementMetaObject, objectType) && (match == null || core.isSubClassOf(core.getMetaObject(match.getEntitySource().getEntity()), childElementMetaObject)))
				match = childElement;
		}

		if(match != null)
			mapObject(match, mxObject, objectStack, omParentElement);
		else
			throw new DravivoRuntimeException("Choice did not find a matching type.");
	}

	/**
	 * Three outcomes. A nillable object mapping gets a new child element marked xsi:nil. A
	 * non-nillable object mapping, reached with the flag set under a nillable parent, marks
	 * omElement itself (the parent's element) as xsi:nil. Every other case, including choice
	 * mappings, throws.
	 */
	private void setNilElement(IModelMappingElementContainerElement element, ModelObjectMappingElement parent, OMElement omElement, boolean throwExcpetionWhenNotFound)
	{
		boolean isNillable = element instanceof ModelObjectMappingElement && ((ModelObjectMappingElement)element).getNillable();
		if(element instanceof ModelObjectMappingElement && (isNillable || throwExcpetionWhenNotFound && parent.getNillable()))
		{
			OMElement newElement = omElement;
			boolean checkParent = throwExcpetionWhenNotFound && parent.getNillable();

			// Inside this branch a false isNillable implies checkParent is true, so a new element
			// is created only for a nillable mapping.
			if(isNillable || !checkParent)
				newElement = createElement(((ModelObjectMappingElement)element).getPath(), omElement);

			newElement.addAttribute("nil", "true", xsiNamespace);
		}
		else
			throw new DravivoRuntimeException("Could not find any objects to fill element '" + omElement.getQName().toString() + "'");
	}

	/**
	 * An association path, when set, takes precedence; otherwise the obtain microflow supplies the
	 * objects.
	 */
	private List<IDravivoObject> retrieveObjects(IDravivoObject mxObject, Stack<IDravivoObject> objectStack, IModelMappingElementContainerElement childElement) throws CoreException
	{
		List<IDravivoObject> result = null;
		if(!childElement.getEntitySource().getAssociation().isEmpty())
			result = core.retrieveByPath(context, mxObject, childElement.getEntitySource().getAssociation());
		else
			result = executeObtainMicroflow(objectStack, childElement);
		return result;
	}

	/**
	 * Each parameter receives an ancestor from the stack, counted from the top: with stack [order,
	 * line], level 1 gives line and level 2 gives order. The parameter name is the text after the
	 * last '.'. A single returned object is wrapped in a list, a list is used as is, null stays
	 * null, and any other result gives an empty list.
	 */
	private List<IDravivoObject> executeObtainMicroflow(List<IDravivoObject> objectStack, IModelMappingElementContainerElement element) throws CoreException
	{
		List<IDravivoObject> result = new ArrayList<IDravivoObject>();
		ModelMicroflowCall microFlowCall = element.getEntitySource().getObtainObjectsMicroflowCall();
		Map<String, Object> argumentMap = new HashMap<String, Object>();
		for(ModelMicroflowCallParameterMapping mapping : microFlowCall.getParameterMappings())
		{
			int level = resolveLevel(element, mapping);
			argumentMap.put(StringUtils.substringAfterLast(mapping.getParameter(), "."), objectStack.get(objectStack.size()-level));
		}
		Object res = core.execute(context, microFlowCall.getMicroflow(), false, argumentMap);
		
		if (res instanceof IDravivoObject)
		{
			result.add((IDravivoObject)res);
		} 
		else if (res instanceof List<?>)
		{
			result = (List<IDravivoObject>)res;
		}
		else if (res == null)
		{
			result = null;				
		}
		
		return result;
	}

	/**
	 * A null value with minOccurs 0 writes nothing; otherwise null is written as "". Content sets
	 * the parent's text, and attributes go on the parent or the last child element. Element values
	 * become new children marked nil, written as CDATA for String, or written as text with an
	 * xsi:type of xsd:string added for AnyType. Only the element case returns a node.
	 */
	private OMElement mapValue(ModelValueMappingElement element, IDravivoObject mxObject, OMElement omParentElement, ModelValueMappingElement lastChildValueMappingElement, OMElement lastChild) throws CoreException
	{
		OMElement omElement = null;
		String value = formatValue(mxObject, element, context);
		String formattedValue = value;
		if(value != null || element.getMinOccurs() != 0)
		{
			if(value == null)
				formattedValue = "";

			if(element.getIsContent())
				omParentElement.setText(formattedValue);
			else if(element.getIsXmlAttribute())
			{
				// The path's last step is the attribute name and the step before it names the
				// owning element. For example, "Order|ns:Amount|currency" gives currency and,
				// after dropping the prefix, Amount.
				String[] splittedPath = StringUtils.split(element.getPath(), "|");
				String attributeName = splittedPath[splittedPath.length-1];
				String elementName = splittedPath[splittedPath.length-2];
				int qualifierIndex = elementName.lastIndexOf(':');
				if(qualifierIndex != -1)
					elementName = elementName.substring(qualifierIndex+1);
				// The attribute goes on the last child only when that child's local name matches
				// the owning element name. If the matching value mapping produced no element (null
				// value, minOccurs 0), lastChild is null and the attribute is not written.
				if(lastChildValueMappingElement == null || !elementName.equals(localName(lastChildValueMappingElement.getPath())))
					omParentElement.addAttribute(attributeName, formattedValue, null);
				else if(lastChild != null)
					lastChild.addAttribute(attributeName, formattedValue, null);
			}
			else
			{
				omElement = createElement(element.getPath(), omParentElement);
				if (element.getNillable() && value == null)
					omElement.addAttribute("nil", "true", xsiNamespace);
				else if(element.getXmlPrimitiveType().name().equalsIgnoreCase("String"))
					writeCData(formattedValue, omElement);
				else
				{
					if (element.getXmlPrimitiveType().name().equalsIgnoreCase("AnyType"))
						omElement.addAttribute(factory.createOMAttribute("type", xsiNamespace, "xsd:string"));
					omElement.setText(formattedValue);
				}
			}
		}

		return omElement;
	}

	/**
	 * A CDATA section cannot contain "]]>", so content is split there. Each split ends one section
	 * with "]]" and starts the next with ">". For example, "a]]>b" gives sections "a]]", ">" and
	 * "b", which read back as "a]]>b". Empty content writes no text at all.
	 */
	private void writeCData(String content, OMElement omElement)
	{
		if (content.isEmpty())
			return;

		String[] values =  StringUtils.splitByWholeSeparatorPreserveAllTokens(content, "]]>");
		for(int i=0; i < values.length-1; i++)
		{
			factory.createOMText(omElement, values[i]+"]]", XMLStreamConstants.CDATA);
			factory.createOMText(omElement, ">", XMLStreamConstants.CDATA);
		}

		factory.createOMText(omElement,  values[values.length-1],  XMLStreamConstants.CDATA);
	}

	/**
	 * A non-empty converter name means the value comes from that converter microflow; otherwise
	 * the attribute is read and formatted directly.
	 */
	private String formatValue(IDravivoObject mxObject, ModelValueMappingElement element, IContext context) throws CoreException
	{
		String result = null;
		String attributeName = Paths.getAttributeName(element.getAttribute());
		if(!"".equals(element.getConverter()))
			result = convertValue(element, mxObject, attributeName, context);
		else
			result = readPrimitive(mxObject, attributeName, element.getXmlPrimitiveType());
			
		return result;
	}

	/**
	 * The attribute's raw value is passed under every input parameter name of the converter. A
	 * Date result is formatted like a date attribute, other results through String.valueOf, and
	 * null stays null.
	 */
	private String convertValue(ModelValueMappingElement element,
			IDravivoObject mxObject, String attributeName, IContext context) throws CoreException
	{
		String result = null;
		Map<String, Object> microflowParameters = new HashMap<String, Object>();
		Map<String, ?> inputParameters = core.getInputParameters(element.getConverter());
		Object value = mxObject.getValue(context, attributeName);
		for (String key : inputParameters.keySet())
			microflowParameters.put(key, value);
		Object convertedValue = core.execute(context, element.getConverter(), false, microflowParameters);
		if(convertedValue instanceof Date) //convert Dates to xml format
			result = formatDate(element.getXmlPrimitiveType(), (Date)convertedValue);
		else
			result = convertedValue != null ? String.valueOf(convertedValue) : null;
		return result;		
	}

	/**
	 * DateTime values are formatted by the XML primitive type, and Binary is always converted
	 * through parseValueToString. Other types are converted only when non-null, so a null value
	 * returns null and mapValue's minOccurs rule applies.
	 */
	private String readPrimitive(IDravivoObject mxObject, String attributeName,
			ModelXmlPrimitiveType modelXmlPrimitiveType) {
		String result = null;
		IMetaPrimitive primitive = core.getMetaObject(mxObject.getType()).getMetaPrimitive(attributeName);
		IDravivoObjectMember<?> member = mxObject.getMember(context, attributeName);
		if(primitive.getType() == IMetaPrimitive.PrimitiveType.DateTime)
		{
			Date value = (Date)member.getValue(context);
			if(value != null)
				result = formatDate(modelXmlPrimitiveType, value);
		}				
		else if (primitive.getType() == IMetaPrimitive.PrimitiveType.Binary)
		{
			result = member.parseValueToString(context);
		}
		else if(member.getValue(context) != null)
			result = member.parseValueToString(context);
		return result;
	}

	/**
	 * A path step may carry an xsi type after '^'. For example, "Root|ns:Item^ns:ItemType" creates
	 * an element from "ns:Item" and parses "ns:ItemType" with XmlNameParser. It then declares that
	 * namespace on the element and writes xsi:type with the namespace URI text in the type
	 * replaced by its prefix.
	 */
	private OMElement createElement(String path, OMContainer parent)
	{
		// last step of the path
		if(path.contains("|"))
			path = StringUtils.substringAfterLast(path, "|");

		String type = null;
		if(path.contains("^"))
		{
			type = StringUtils.substringAfter(path, "^");
			path = StringUtils.substringBefore(path, "^");
		}

		// qualified element name
		QName elementQName = XmlNameParser.parseQName(path);
		OMElement element = factory.createOMElement(elementQName, parent);

		if (type != null)
		{
			QName typeQName = XmlNameParser.parseQName(type);
			element.declareNamespace(typeQName.getNamespaceURI(), typeQName.getPrefix());
			element.addAttribute("type", StringUtils.replace(type, typeQName.getNamespaceURI(), typeQName.getPrefix()), xsiNamespace);
		}
		return element;
	}
	
	/**
	 * Strips the path to its last step without the type, exactly as createElement does, and
	 * returns only the local part, for comparison with an attribute's owning element name.
	 */
	private String localName(String path)
	{
		if(path.contains("|"))
			path = StringUtils.substringAfterLast(path, "|");

		if(path.contains("^"))
			path = StringUtils.substringBefore(path, "^");
		
		QName elementQName = XmlNameParser.parseQName(path);
		return elementQName.getLocalPart();
	}
	
	/**
	 * Wrapper mappings with an empty entity push nothing onto the stack, so each one among the
	 * first levelOfParent container ancestors lowers the level by one. For example, levelOfParent
	 * 2 with a wrapper as the immediate container gives 1, which is the top of the stack.
	 */
	private int resolveLevel(IModelMappingElementContainerElement element, ModelMicroflowCallParameterMapping mapping)
	{
		int level = mapping.getLevelOfParent();
		ModelObjectMappingElement parent = element.getContainerAsObjectMappingElement();
		for(int i=0; i < mapping.getLevelOfParent(); i++)
		{
			if(parent != null && "".equals(parent.getEntitySource().getEntity()))
				level--;
			if(parent != null)
				parent = parent.getContainerAsObjectMappingElement();
		}
		return level;
	}

	/**
	 * DATE gives "yyyy-MM-dd" and DATETIME gives milliseconds with a literal Z, which is correct
	 * because the formatter is set to UTC. Creating a formatter per call means no SimpleDateFormat
	 * instance, which is not thread-safe, is shared.
	 */
	private String formatDate(ModelXmlPrimitiveType format, Date value)
	{
		String pattern = null;
		if(ModelXmlPrimitiveType.DATE.equals(format))
			pattern = "yyyy-MM-dd";
		else if(ModelXmlPrimitiveType.DATETIME.equals(format))
			pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
		
		SimpleDateFormat dateFormatter = new SimpleDateFormat(pattern);
		dateFormatter.setTimeZone(TimeZoneUtil.getUTCTimeZone());
		return dateFormatter.format(value);		
	}
}
