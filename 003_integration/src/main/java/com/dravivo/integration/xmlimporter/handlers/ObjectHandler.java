package com.dravivo.integration.xmlimporter.handlers;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.core.CoreException;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.core.util.DataType;
import com.dravivo.integration.model.importmappings.ModelObjectHandlingEnum;
import com.dravivo.integration.xmlimporter.mapping.ObjectElement;
import com.dravivo.integration.xmlimporter.mapping.ValueElement;
import com.dravivo.logging.ILogNode;
import com.dravivo.modules.microflowengine.microflow.CustomReturnType;
import com.dravivo.modules.microflowengine.microflow.Error_Rollbacked;
import com.dravivo.systemwideinterfaces.DravivoException;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.DataValidationRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xml.sax.SAXException;

/**
 * Turns SAX object-element events into Dravivo objects. The stack holds one entry per open object
 * element, innermost on top, so the parent of the element being closed is always the entry now on
 * top of the stack.
 */
public class ObjectHandler
{
	private final ILogNode logger;

	private final IContext context;

	private static final String PARENT_PARAMETER_NAME = "(parent)";
	private static final String PARAMETER_PARAMETER_NAME = "(parameter)";

	private final boolean useValidation;
	private final boolean useSubtransactionsForMicroflows;

	private final ObjectStorer objectStorer;

	private final Stack<ObjectImportInfo> objectImportInfoStack;

	private final IDravivoObject mappingParameter;
	private IDravivoObject parentObjectParameter;

	private final ICore core;
	private final LocalComponent component;

	/**
	 * Constructor for the stack handler that is used to handle the incoming SAX
	 * events for the objects in the xml data
	 * 
	 * @param component
	 * @param context
	 * @param mappingParameter
	 * @param useSubtransactionsForMicroflows
	 * @param useValidation
	 * @param logger
	 */
	public ObjectHandler(LocalComponent component, IContext context, IDravivoObject mappingParameter,
			boolean useSubtransactionsForMicroflows, boolean useValidation, ILogNode logger)
	{
		// Initialize stack
		this.objectImportInfoStack = new Stack<ObjectImportInfo>();

		this.component = component;
		this.logger = logger;
		this.core = component.core();
		this.useSubtransactionsForMicroflows = useSubtransactionsForMicroflows;

		// Initialize the import mapping parameter object
		this.context = context;
		this.mappingParameter = mappingParameter;
		// Whether to use validation
		this.useValidation = useValidation;

		// Initialize object storer
		objectStorer = new ObjectStorer(component, context, logger);

	}

	/**
	 * Inserts a new object onto the stack
	 * 
	 * @param element
	 */
	public void startElement(ObjectElement element)
	{
		// Create new object and add it to stack
		objectImportInfoStack.push(new ObjectImportInfo(component, null, true, element));

		// Add 'parent' object to function microflow map
		if (element.microflowParamMapping().keySet().contains(PARENT_PARAMETER_NAME))
		{
			// The new element is already pushed, so its parent sits at size - 2. A root element
			// that maps "(parent)" has no entry there, so it gets no parent.
			ObjectImportInfo parent = objectImportInfoStack.size() > 1 ? objectImportInfoStack
					.get(objectImportInfoStack.size() - 2) : null;
			if (parent != null)
				parentObjectParameter = parent.dravivoObject();
		}
	}

	/**
	 * Finalizes the creation of the object and updates the values for child
	 * objects
	 * 
	 * @param xmlPath
	 * @param tempObjectInfo
	 * @param element
	 * @param value
	 * @param nil
	 * @return
	 * @throws SAXException
	 */
	public ObjectImportInfo endObjectElement(String xmlPath, ObjectImportInfo tempObjectInfo, ObjectElement element,
			String value, boolean nil) throws SAXException
	{
		// Remove the current object from the stack
		objectImportInfoStack.pop();

		// The entry was popped first so that peek and size below see only the ancestors. A nil
		// element, or one with no info, yields no object, and its associations are never set.
		if (nil || tempObjectInfo == null)
		{
			return null;
		}

		ObjectImportInfo returnObjectInfo = tempObjectInfo;

		try
		{
			if (element.contentsValueElement() != null)
			{
				tempObjectInfo.parseAndAddElementValue(context, xmlPath, value, useValidation,
						useSubtransactionsForMicroflows);
			}

			// A temporary info only holds the parsed values. getObject swaps it for one backed by
			// a real object, and attributes are set on that object there. Otherwise the attributes
			// go onto the existing object.
			if (tempObjectInfo.isTemporary())
			{
				// Back on the stack while it is resolved, so getObject finds the parent at
				// size - 2, as it does when XMLStreamingHandler.startElement calls it.
				objectImportInfoStack.push(tempObjectInfo);
				try
				{
					returnObjectInfo = getObject(tempObjectInfo);
				}
				finally
				{
					objectImportInfoStack.pop();
				}
			}
			else if (tempObjectInfo.dravivoObject() != null)
			{
				setAttributeValues(tempObjectInfo, tempObjectInfo.dravivoObject());
			}

			// This runs after the object exists so its id can be stored in the parent, or the
			// parent's id in it.
			setAssociationValues(returnObjectInfo, element);

			// Commits are attempted after each element closes, so memory use stays bounded on
			// large documents.
			objectStorer.possiblyCommitBatches(xmlPath);
		}
		catch (DravivoException e)
		{
			throw new SAXException("Error committing object", e);
		}

		return returnObjectInfo;
	}

	/**
	 * Adds the current object to its parent and adds the attribute values after
	 * the parent object is known
	 * 
	 * @param tmpObjectInfo
	 * @param element
	 */
	private void setAssociationValues(ObjectImportInfo tmpObjectInfo, ObjectElement element)
	{
		// Set memberobject value from the current object on the parent object
		// if
		// the core element defines the defined AssociationMapping
		String associationName = element.associationName();
		if (associationName == null || associationName.isEmpty() || tmpObjectInfo.dravivoObject() == null)
		{
			// We're not interested in associations, or we don't have an object yet
			return;
		}

		ObjectImportInfo parent = null;
		// An empty stack means the closed element was the root. Its parent is then the mapping
		// parameter, if one was given.
		boolean isRoot = objectImportInfoStack.size() == 0;
		if (isRoot)
		{
			// isRoot means that there are no objects in the stack, and thus is
			// the mapping parameter should be the parent
			if (mappingParameter != null)
				parent = new ObjectImportInfo(component, mappingParameter, false, null);
		}
		else
		{
			// otherwise just get the parent from the stack
			parent = objectImportInfoStack.peek();
		}

		if (parent != null && parent.dravivoObject() != null)
		{
			// Add each created object to the reference set objects
			IMetaAssociation association = component.schemeManager().getMetaAssociation(associationName);
			// With a reference set, the id is added to the set. With a single reference, the id is
			// set as the value. The owning side is the association's parent entity: if the child's
			// type is that entity or a subtype, the child stores the reference, otherwise the
			// parent does.
			if (association.getType() != IMetaAssociation.AssociationType.REFERENCE)
			{
				boolean inherited = core.isSubClassOf(association.getParent().getName(), tmpObjectInfo.dravivoObject()
						.getType());
				if (inherited)
				{
					// Set value in child object
					((DravivoObjectReferenceSet) tmpObjectInfo.dravivoObject().getMember(context, association.getName()))
							.addValue(context, parent.dravivoObject().getId());
				}
				else
				{
					// Set value in parent object
					((DravivoObjectReferenceSet) parent.dravivoObject().getMember(context, association.getName()))
							.addValue(context, tmpObjectInfo.dravivoObject().getId());
				}
			}
			else
			{
				boolean inherited = core.isSubClassOf(association.getParent().getName(), tmpObjectInfo.dravivoObject()
						.getType());
				if (inherited)
				{
					// Set value in child object
					tmpObjectInfo.dravivoObject().setValue(context, association.getName(), parent.dravivoObject().getId());
				}
				else
				{
					// Set value in parent object
					parent.dravivoObject().setValue(context, association.getName(), tmpObjectInfo.dravivoObject().getId());
				}
			}

			// add the parent object to the changed object as if a parent
			// object is not a reference of yet, the
			// referred object(s) will not be available
			if (isRoot && parent.dravivoObject().getChangedMembers(context).size() > 0)
				objectStorer.addToChangedObjects("", parent.dravivoObject());
		}
	}

	/**
	 * Returns the material object for an import info object
	 * 
	 * @param tempObjectInfo
	 * @return
	 * @throws DravivoException
	 */
	public ObjectImportInfo getObject(ObjectImportInfo tempObjectInfo) throws DravivoException, SAXException
	{
		ObjectElement element = tempObjectInfo.element();

		// Check if the parent is null
		ObjectImportInfo parent = null;
		// The element's own entry is on top of the stack, so its parent sits at size - 2. That
		// entry is compared with null.
		if (objectImportInfoStack.size() > 1)
		{
			parent = objectImportInfoStack.elementAt(objectImportInfoStack.size() - 2);
		}

		// If the parent object is null, the child object should be too
		boolean parentIsNull = (parent != null) && (parent.dravivoObject() == null);
		// A parent that resolved to no object gives a null object here. No lookup, creation or
		// microflow runs for this element.
		if (parentIsNull)
		{
			return new ObjectImportInfo(component, null, false, element);
		}

		// Get the object via the configured object handling, falling back to
		// the backup handling
		IDravivoObject dravivoObject = getObjectViaDefaultAction(tempObjectInfo);
		// The backup handling is skipped for CREATE, because CREATE always yields an object.
		if (dravivoObject == null && element.objectHandling() != ModelObjectHandlingEnum.CREATE)
		{
			dravivoObject = getObjectViaBackupAction(element);
		}

		if (dravivoObject != null)
		{
			setAttributeValues(tempObjectInfo, dravivoObject);
		}

		// Create an objectImportInfo object
		return new ObjectImportInfo(component, dravivoObject, false, element);
	}

	private void setAttributeValues(ObjectImportInfo tempObjectInfo, IDravivoObject dravivoObject) throws SAXException
	{
		ObjectElement element = tempObjectInfo.element();
		for (Map.Entry<String, ValueElement> entry : element.valueElementsByXmlPath().entrySet())
		{
			String xmlPath = entry.getKey();
			String attributeName = entry.getValue().connectedTo();
			// An empty connectedTo means the value element maps to no attribute. Values missing
			// from this element are left as they are, not cleared.
			if (!attributeName.isEmpty() && tempObjectInfo.containsElementValue(xmlPath))
			{
				Object value = tempObjectInfo.getElementValue(xmlPath);
				IDravivoObjectMember<? extends Object> member = dravivoObject.getMember(context, attributeName);
				try
				{
					setMemberValue(dravivoObject, member, value);
				}
				catch (DataValidationRuntimeException e)
				{
					throw new SAXException("Data validation failed for attribute '" + dravivoObject.getType() + "."
							+ attributeName + "'", e);
				}
				catch (SecurityRuntimeException e)
				{
					logger.warn(e.getMessage(), e);
					throw new SAXException(new UserException(UserException.ExceptionCategory.Security,
							"Executing action failed for security reasons."));
				}
				// Catching RuntimeException for cases like parsing an invalid value
				// for boolean, which causes runtime exception like
				// IllegalArgumentException, CCE
				catch (RuntimeException e)
				{
					// Parse failures here are RuntimeExceptions, such as an invalid boolean. They
					// become a user-facing Custom error that names the attribute, the type and the
					// value.
					String msg = String
							.format("A problem occurred parsing attribute '%s' of object of type '%s'. The value was '%s'. This isn't allowed by the schema.",
									attributeName, dravivoObject.getType(), value);
					logger.warn(msg, e);
					throw new SAXException(new UserException(UserException.ExceptionCategory.Custom, msg, e));
				}
			}
		}
		// Changed-date attributes are set with the sudo context because the user context may not
		// have write access to them.
		if (dravivoObject.hasChangedDateAttribute())
		{
			((DravivoObject) dravivoObject).setChangedDate(context.getSudoContext(), new Date());
		}
	}

	/**
	 * @param dravivoObject
	 * @param member
	 * @param value
	 * @throws SAXException
	 */
	@SuppressWarnings("unchecked")
	private void setMemberValue(IDravivoObject dravivoObject, IDravivoObjectMember<? extends Object> member, Object value)
			throws SAXException
	{
		if (value == null)
		{
			((IDravivoObjectMember<Object>) member).setValue(context, null);
		}
		else
		{
			// The target type comes from the entity's attribute, not from the XML.
			DataType dataType = new DataType(component, dravivoObject.getType(), member.getName());

			Object parsedObject = RawDataHandler.parseValueFromString(dataType, value, useValidation);
			dravivoObject.setValue(context, member.getName(), parsedObject);
		}
	}

	private IDravivoObject getObjectViaDefaultAction(ObjectImportInfo tempObjectInfo) throws SAXException,
			DravivoException, CoreException
	{
		IDravivoObject dravivoObject = null;

		ObjectElement element = tempObjectInfo.element();
		String xmlPath = element.xmlPath();
		switch (element.objectHandling())
		{
			case CREATE:
				dravivoObject = core.instantiate(context, element.entityName());
				objectStorer.addToCreatedObjects(xmlPath, dravivoObject);
				break;
			case FIND:
				dravivoObject = find(tempObjectInfo);
				if (dravivoObject != null)
					objectStorer.addToChangedObjects(xmlPath, dravivoObject);

				break;
			case CUSTOM:
				dravivoObject = getObjectFromMicroflow(tempObjectInfo);
				if (dravivoObject != null)
				{
					// A microflow can return either a new object or an existing one. An object
					// still INSTANTIATED goes with the created objects, so it is inserted rather
					// than updated.
					if (dravivoObject.getState() == IDravivoObject.ObjectState.INSTANTIATED)
						objectStorer.addToCreatedObjects(xmlPath, dravivoObject);
					else
						objectStorer.addToChangedObjects(xmlPath, dravivoObject);
				}
				break;
			default:
				throw new DravivoRuntimeException("Unsupported object handling type '" + element.objectHandling() + "'");
		}
		return dravivoObject;
	}

	private IDravivoObject find(ObjectImportInfo tempObjectInfo) throws CoreException, SAXException
	{
		IDravivoObject dravivoObject = findInMemory(tempObjectInfo);

		// find the metaobject that defines the object we need to find
		IMetaObject meta = core.getMetaObject(tempObjectInfo.element().entityName());

		// If the object isn't found in memory, look for it in the database
		// but only if the meta object is persistable
		if (dravivoObject == null && meta.isPersistable())
		{
			dravivoObject = findInDatabase(tempObjectInfo);
		}

		return dravivoObject;
	}

	private IDravivoObject findInMemory(ObjectImportInfo tempObjectInfo) throws SAXException
	{
		ObjectElement element = tempObjectInfo.element();
		// If a key element is absent, its value is null. findInMemory then never matches, because
		// stored null values count as no match.
		Map<String, Object> keyValueMap = Maps.newHashMap();

		// Map each key member name to its value from the XML, parsed as setMemberValue parses it,
		// since findInMemory compares it with the member through equals
		for (Map.Entry<String, String> entry : element.keysByXmlPath().entrySet())
		{
			Object value = tempObjectInfo.getElementValue(entry.getKey());
			keyValueMap.put(entry.getValue(), value == null ? null
					: RawDataHandler.parseValueFromString(new DataType(component, element.entityName(), entry.getValue()), value, useValidation));
		}

		// If there are already objects of this type in memory, go through the
		// list and see if we find a match
		IDravivoObject dravivoObject = findInMemory(objectStorer.getCreatedObjects(element.xmlPath()), keyValueMap);
		if (dravivoObject == null)
		{
			dravivoObject = findInMemory(objectStorer.getChangedObjects(element.xmlPath()), keyValueMap);
		}

		return dravivoObject;
	}

	private IDravivoObject findInMemory(List<IDravivoObject> list, Map<String, Object> keyValueMap)
	{
		for (IDravivoObject dravivoObject : list)
		{
			boolean found = true;
			for (Map.Entry<String, Object> entry : keyValueMap.entrySet())
			{
				Object value = dravivoObject.getValue(context, entry.getKey());
				if (value == null || !value.equals(entry.getValue()))
				{
					found = false;
					break;
				}
			}
			if (found)
			{
				return dravivoObject;
			}
		}
		return null;
	}

	private IDravivoObject findInDatabase(ObjectImportInfo tempObjectInfo) throws SAXException, CoreException
	{
		ObjectElement element = tempObjectInfo.element();
		Map<String, String> keysByXmlPath = element.keysByXmlPath();

		// The template has one "%s='%s'" pair per key. For example, two keys give //%s[%s='%s' and
		// %s='%s'] with five arguments: the entity, then a name and a value for each key. With no
		// keys, a member placeholder still remains and gets no argument.
		StringBuilder xPathQuery = new StringBuilder("//%s[%s='%s'");
		for (int i = 1; i < keysByXmlPath.size(); i++)
		{
			xPathQuery.append(" and %s='%s'");
		}
		xPathQuery.append("]");

		List<String> queryArguments = Lists.newArrayList(element.entityName());

		for (Map.Entry<String, String> entry : keysByXmlPath.entrySet())
		{
			String xmlPath = entry.getKey();
			String memberName = entry.getValue();
			Object value = tempObjectInfo.getElementValue(xmlPath);
			queryArguments.add(memberName);

			Object attributeValue = RawDataHandler.getXPathValue(component, element.entityName(), memberName, value);

			// Numbers are passed as is. Other values are XML-escaped before they are placed inside
			// the quoted literal.
			if (attributeValue instanceof Number)
				queryArguments.add(String.valueOf(attributeValue));
			else
				queryArguments.add(StringEscapeUtils.escapeXml(String.valueOf(attributeValue)));
		}

		// Query for the object in the database
		List<IDravivoObject> dravivoObjects = core.retrieveXPathQueryEscaped(context,
				xPathQuery.toString(), queryArguments.toArray(new String[0]));

		if (dravivoObjects.size() == 0)
		{
			return null;
		}
		else if (dravivoObjects.size() == 1)
		{
			return dravivoObjects.get(0);
		}
		else
		{
			// Matching several rows counts as an error, because the key is meant to identify one
			// object.
			throw new DravivoRuntimeException("Found more than one DravivoObject for xpathquery: "
					+ xPathQuery.toString() + " and arguments: " + queryArguments);
		}
	}

	private IDravivoObject getObjectFromMicroflow(ObjectImportInfo tempObjectInfo) throws SAXException
	{
		ObjectElement element = tempObjectInfo.element();
		String microflowName = element.microflowName();
		// An empty microflow name returns null, which leads to the backup handling.
		if (microflowName.isEmpty())
		{
			return null;
		}

		if (logger.isTraceEnabled())
		{
			logger.trace("Custom object action executing microflow '" + microflowName + "' now.");
		}

		// Create list of microflow parameters
		Map<String, Object> executeParameters = Maps.newHashMap();

		// Loop over the itermediate XML values and put them in dravivo objects
		// according to their type.
		for (Map.Entry<String, String> mappingEntry : element.microflowParamMapping().entrySet())
		{
			String xmlPath = mappingEntry.getKey();
			String parameterName = mappingEntry.getValue();
			Object argumentValue = null;

			// "(parameter)" and "(parent)" are pseudo paths that pass whole objects rather than
			// XML values. "(parent)" takes the value set in startElement.
			if (xmlPath.equals(PARAMETER_PARAMETER_NAME))
			{
				argumentValue = mappingParameter;
			}
			else if (xmlPath.equals(PARENT_PARAMETER_NAME))
			{
				argumentValue = parentObjectParameter;
			}
			else
			{
				// Map unparsed value to appropriate object (eg
				// MxDateTime);
				Object value = tempObjectInfo.getElementValue(xmlPath);
				if (value != null)
				{
					// The value is parsed to the microflow's declared parameter type.
					IDataType dataType = core.getInputParameters(microflowName).get(parameterName);
					argumentValue = RawDataHandler.parseValueFromString(dataType, value, useValidation);
				}
				else 
					logger.debug("Missing XML element '"+mappingEntry.getKey() + "' for parameter '" + parameterName + "' of microflow '" + microflowName + "'");
			}

			executeParameters.put(parameterName, argumentValue);
		}

		Object executionObject = null;
		try
		{
			executionObject = core.execute(context, microflowName, useSubtransactionsForMicroflows, executeParameters);
		}
		catch (CoreException e)
		{
			// A CoreException is logged and stops the import.
			logger.error("XML Importer tried to get object from Microflow but got exception", e);
			throw new SAXException("Executing custom mapping microflow '" + microflowName + "' failed.", e);
		}

		if( executionObject instanceof CustomReturnType )
		{
			// Only the rollback marker is an error. Any other CustomReturnType counts as no
			// object.
			if( executionObject == Error_Rollbacked.instance() ) {
				throw new DravivoRuntimeException("Executing custom mapping microflow '" + microflowName + "' resulted in an error.");
			}
			
			return null;
		}

		IDravivoObject importedObject = (IDravivoObject) executionObject;

		if (logger.isDebugEnabled())
		{
			if (importedObject == null)
			{
				logger.debug("The microflow returned nothing.");
			}
			else
			{
				logger.debug("The microflow returned an object of with id: " + importedObject.getId() + "("
						+ importedObject.getId().toLong() + ") ");
			}
		}

		return importedObject;
	}

	private IDravivoObject getObjectViaBackupAction(ObjectElement element)
	{
		IDravivoObject dravivoObject = null;

		switch (element.backupObjectHandling())
		{
			case CREATE:
				dravivoObject = core.instantiate(context, element.entityName());
				objectStorer.addToCreatedObjects(element.xmlPath(), dravivoObject);
				break;
			case IGNORE:
				break;
			case ERROR:
				throw new DravivoRuntimeException("Could not find object of type '" + element.entityName() + "'");
			default:
				throw new DravivoRuntimeException("Unsupported object backup handling type '"
						+ element.backupObjectHandling() + "'");
		}

		return dravivoObject;
	}

	public ObjectImportInfo getLastObjectImportInfo()
	{
		return ((objectImportInfoStack.size() > 0) ? objectImportInfoStack.peek() : null);
	}

	public void setLastObjectImportInfo(ObjectImportInfo tempODI)
	{
		objectImportInfoStack.set(objectImportInfoStack.size() - 1, tempODI);
	}

	public boolean hasObjectInStack()
	{
		return objectImportInfoStack.size() > 0;
	}

	public void finish()
	{
		// Commit in batches here
		objectStorer.commitBatches();
	}
}
