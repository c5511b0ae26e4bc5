/*
 * Receives a parsed SOAP request, runs the published operation's microflow on it and writes the
 * result back. handleRequest wraps the caller's context in a WebServiceContext, dispatches through
 * WebServiceRunner, and destroys the session afterwards. processRequest finds the operation from
 * the body's first child element, checks role access, reads the parameters, executes the microflow
 * inside a transaction and passes the result to SoapResponseWriter. Reading input is recursive:
 * readInputParameter chooses a list, object or value reader, and readObject instantiates entities,
 * fills their attributes and follows associations into nested objects, committing persistable
 * ones. Bad input is reported as a WebserviceException with fault code Client, and other failures
 * during execution as Server.
 */
package com.dravivo;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.core.CoreException;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.core.objectmanagement.DravivoObjectMember;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.model.webservices.ModelDataAssociation;
import com.dravivo.integration.model.webservices.ModelDataAttribute;
import com.dravivo.integration.model.webservices.ModelDataMember;
import com.dravivo.integration.model.webservices.ModelPublishedOperation;
import com.dravivo.integration.model.webservices.ModelPublishedParameter;
import com.dravivo.integration.model.webservices.ModelVersionedService;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.model.microflows.ModelMicroflow;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.util.Exceptions;
import com.dravivo.util.paths.Paths;
import com.dravivo.util.roles.RolesUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.axiom.om.OMElement;
import org.apache.commons.lang3.StringUtils;

public class WebServiceHandler
{
	private final LocalComponent component;
	/**
	 * Cached from the component, so every method here uses the same core.
	 */
	private final ICore core;
	private final ILogNode logger;

	public WebServiceHandler(LocalComponent component)
	{
		this.component = component;
		this.core = component.core();
		this.logger = core.getLogger(IntegrationConstants.WebServicesLogNodeName());
	}

	/**
	 * Upon receiving a request, execute this method.
	 * 
	 * @param context
	 *            The current context.
	 */
	public void handleRequest(IMxRuntimeResponse response, OMElement element, ModelVersionedService service, IContext context)
	{
		try
		{
			// The sub-context carries the service's qualified name and the WEB_SERVICE execution
			// type.
			WebServiceContext subContext = new WebServiceContext(context, service.getQualifiedName(), IContext.ExecutionType.WEB_SERVICE);
			WebServiceRunner.dispatch(subContext, component.runtime(), response, this, service, element);
		}
		finally
		{
			// The session behind the given context is destroyed whether dispatch returns or
			// throws, so the caller must not use that context afterwards.
			context.getSession().destroy();
			logger.debug("Finished handling web service request for service '" + service.getName() + "'");
		}
	}

	void processRequest(ModelVersionedService service, OMElement element, IContext context, IMxRuntimeResponse response) throws WebserviceException
	{
		// The first child of the given element is the operation element, and its local name is the
		// operation name; with no child, the iterator's next throws NoSuchElementException.
		OMElement rootNode = (OMElement) element.getChildElements().next();

		String operationName = rootNode.getLocalName();

		ModelPublishedOperation operation = (ModelPublishedOperation) service.getOperationsByName().get(operationName);
		// An unknown operation is a Client fault raised before any access check or transaction.
		if (operation == null)
		{
			throw new WebserviceException("Client", "Unknown operation '" + operationName + "' for service '" + service.getName() + "'");
		}

		String microflow = operation.getMicroflow();

		// Access is checked before the transaction starts, so a denied call has nothing to roll
		// back.
		checkMicroflowAccess(context, microflow);

		try
		{
			// The transaction starts before the parameters are read because readObject may commit
			// input objects, and those must roll back if a later step fails.
			context.startTransaction();

			Map<String, Object> input = readInputParameters(context, operation, rootNode);
			Object result = core.execute(context, microflow, false, input);
			context.endTransaction();
			// Validation problems only produce warnings and do not fail the call; the list is
			// cleared once they are logged.
			for (DataValidationInfo info : context.getDataValidationList())
			{
				logger.warn("Validation failed for object '" + info.guid() + "' after execution of microflow '" + microflow + "' : " + info.errorFields());
			}
			context.getDataValidationList().clear();

			new SoapResponseWriter(component, response).writeResponse(context.getSudoContext(), result, operation, service.getTargetNamespace());
		}
		catch (Throwable e)
		{
			// Any throwable, including Errors, triggers a rollback before the fault is raised.
			context.rollbackTransAction();

			if (e instanceof Exception)
			{
				// Only Exceptions are searched; when findException yields a WebserviceException,
				// it is rethrown so its Client or Server code reaches the caller.
				WebserviceException wex = (WebserviceException) Exceptions.findException(e, WebserviceException.class);
				if (wex != null)
					throw wex;
			}

			// Anything else becomes a generic Server fault that keeps the original cause.
			throw new WebserviceException("Server", "Internal server error", e);
		}
	}

	private Map<String, Object> readInputParameters(IContext context, ModelPublishedOperation operation, OMElement rootNode) throws Exception
	{
		Map<String, Object> result = Maps.newHashMap();
		// Maps each microflow parameter name to its data type.
		Map<String, IDataType> parameters = core.getInputParameters(operation.getMicroflow());
		// Starts with every parameter name; each element read removes its name, so whatever
		// remains was never sent.
		Set<String> optionalMissingParameters = Sets.newHashSet(parameters.keySet());

		Iterator<OMElement> iterator = rootNode.getChildElements();

		try
		{
			while (iterator.hasNext())
			{
				OMElement element = iterator.next();
				// Input values are read with the sudo context.
				String parameter = readInputParameter(operation, element, context.getSudoContext(), result, parameters);
				optionalMissingParameters.remove(parameter);
			}
		}
		catch (Exception e)
		{
			logger.error("Couldn't handle input parameters", e);
			// The failure is logged and then rethrown unchanged, so WebserviceExceptions keep
			// their fault codes.
			throw e;
		}

		Map<String, ModelPublishedParameter> publishedParameters = operation.getParametersByElementName();
		for (ModelPublishedParameter publishedParameter : publishedParameters.values())
		{
			// The set holds microflow parameter names, so each published parameter is matched by
			// the microflow parameter it maps to.
			String parameterName = StringUtils.substringAfterLast(publishedParameter.getMicroflowParameter(), ".");

			// Example: a published parameter mapped to "Mod.Flow.Amount" is checked as "Amount";
			// if no element supplied it and it is not optional, a Client fault follows. Optional
			// ones are simply absent from the map.
			if (optionalMissingParameters.contains(parameterName) && !publishedParameter.getIsOptional())
			{
				throw new WebserviceException("Client", "The parameter '" + parameterName + "' is required but not set");
			}
		}

		return result;
	}

	private void checkMicroflowAccess(IContext context, String microflowQualifiedName)
	{
		// The microflow is looked up by qualified name; a missing one is a runtime exception, not
		// a SOAP fault.
		ModelMicroflow microflow = component.store().getMicroflows().get(microflowQualifiedName);

		if (microflow == null)
		{
			throw new DravivoRuntimeException("Microflow '" + microflowQualifiedName + "' does not exist");
		}

		Set<String> allowedRoles = RolesUtil.getActualRoles(component.projectStore(), microflow.getModelerAllowedUserRoles());
		// A sudo context skips the check; otherwise the session needs at least one role name in
		// the allowed set, so an empty allowed set denies every non-sudo user.
		if (!context.isSudo() && Collections.disjoint(allowedRoles, context.getSession().getUserRolesNames()))
		{
			StringBuilder message = new StringBuilder();
			message.append("User '");
			message.append(context.getSession().getUser().getName());
			message.append("' attempted to execute microflow '");
			message.append(microflowQualifiedName);
			message.append("', but does not have the required permissions");
			// The log names the user, while the thrown exception carries only the microflow name.
			logger.warn(message.toString());

			throw new UserException(UserException.ExceptionCategory.Security, "Executing action failed for security reasons: " + microflowQualifiedName);
		}
	}

	private String readInputParameter(ModelPublishedOperation operation, OMElement element, IContext context, Map<String, Object> parameterValues, Map<String, IDataType> microflowParameters) throws WebserviceException, CoreException
	{
		String parameterElementName = element.getLocalName();
		// Elements are matched by local name against the published parameters; an unmapped element
		// is a Client fault.
		ModelPublishedParameter parameter = (ModelPublishedParameter) operation.getParametersByElementName().get(parameterElementName);

		if (parameter == null)
			throw new WebserviceException("Client", "Found an illegal xml element '" + parameterElementName + "'.");

		String microflowParameterName = StringUtils.substringAfterLast(parameter.getMicroflowParameter(), ".");

		// The mapped name must be a real microflow parameter, or the request is rejected as a
		// Client fault.
		if (!microflowParameters.containsKey(microflowParameterName))
			throw new WebserviceException("Client", "The parameter '" + microflowParameterName + "' is not a valid parameter.");

		IDataType microflowParameterType = microflowParameters.get(microflowParameterName);

		Object value = null;

		boolean persist = false;

		// Only object types, including lists of objects, can be persisted; the entity's
		// persistable flag decides whether the objects read are committed.
		if (microflowParameterType.isDravivoObject())
		{
			String objectType = microflowParameterType.getObjectType();
			IMetaObject metaObject = core.getMetaObject(objectType);

			persist = metaObject.isPersistable();
		}

		// The list case is tested first, since a list of objects also reports an object type;
		// readList then decides per item.
		if (microflowParameterType.isList())
		{
			value = readList(element, parameter.getDataMembersByElementName(), context, microflowParameterType, persist);
		}
		else if (microflowParameterType.isDravivoObject())
		{
			// dravivo object
			value = readObject(element, parameter.getDataMembersByElementName(), context, microflowParameterType.getObjectType(), persist);
		}
		else
		{
			// just a value
			value = readValue(element, microflowParameterType, parameter.getIsOptional());
		}

		// If the same parameter appears twice, the later element overwrites the earlier value.
		parameterValues.put(microflowParameterName, value);

		return microflowParameterName;
	}

	private List<Object> readList(OMElement element, Map<String, ModelDataMember> exportMappingMembers, IContext context, IDataType microflowDataType, boolean persist)
			throws WebserviceException, CoreException
	{
		List<Object> result = new ArrayList<Object>();
		Iterator<OMElement> iterator = element.getChildElements();

		while (iterator.hasNext())
		{
			OMElement elem = iterator.next();

			// Every child element is one item, whatever its name; plain items are read as not
			// optional, so an empty non-string item is rejected.
			if (microflowDataType.isDravivoObject())
				result.add(readObject(elem, exportMappingMembers, context, microflowDataType.getObjectType(), persist));
			else
				result.add(readValue(elem, microflowDataType, false));
		}

		return result;
	}

	private IDravivoObject readObject(OMElement element, Map<String, ModelDataMember> exportMapping, IContext context, String microflowObjectType, boolean persist)
			throws CoreException, WebserviceException
	{
		Iterator<OMElement> iterator = element.getChildElements();
		// The object is instantiated before its children are read, so its id is available for the
		// references set below.
		IDravivoObject obj = core.instantiate(context, microflowObjectType);

		while (iterator.hasNext())
		{
			OMElement elem = iterator.next();
			String elementName = elem.getLocalName();

			// A child element with no mapping yields null, matches neither branch and is ignored.
			ModelDataMember child = (ModelDataMember) exportMapping.get(elementName);

			if (child instanceof ModelDataAttribute)
			{
				ModelDataAttribute childAttr = (ModelDataAttribute) child;

				String attributeName = Paths.getAttributeName(childAttr.getAttribute());

				// The attribute's data type comes from the entity attribute, not from the mapping.
				obj.setValue(context, attributeName,
						readValue(elem, core.createDataType(microflowObjectType, attributeName), child.getIsOptional()));
			}
			else if (child instanceof ModelDataAssociation)
			{
				ModelDataAssociation childAssoc = (ModelDataAssociation) child;
				String associationName = childAssoc.getAssociation();

				IMetaAssociation assoc = core.getMetaAssociation(associationName);

				String associatedEntity = null;
				// If this object's entity is the association's parent or a subclass of it, the
				// reference is stored on this object and the nested objects are child entities;
				// otherwise each nested object holds the reference back to this object.
				boolean assocParentToChild = core.isSubClassOf(assoc.getParent().getName(), microflowObjectType);

				if (assocParentToChild)
					associatedEntity = assoc.getChild().getName();
				else
					associatedEntity = assoc.getParent().getName();

				Iterator<OMElement> associatedObjectsIterator = elem.getChildElements();
				while (associatedObjectsIterator.hasNext())
				{
					OMElement objectElement = associatedObjectsIterator.next();

					IDravivoObject childObj = readObject(objectElement, childAssoc.getMembersByElementName(), context, associatedEntity, persist);

					if (assocParentToChild)
					{
						// This object is committed only at the end, so the reference set here is
						// stored by that final commit.
						setReference(context, obj, associationName, childObj.getId());
					}
					else
					{
						// The nested object already committed itself during the recursive read,
						// but it gets its reference only here.
						setReference(context, childObj, associationName, obj.getId());
						// Hence a second commit, so the reference just set is stored.
						if (persist)
							core.commit(context, childObj);
					}
				}
			}
		}

		// A file document with mapped Contents has its stream stored through
		// storeFileDocumentContent; this path takes the place of the plain commit below.
		if (core.isSubClassOf("System.FileDocument", obj.getType()) && exportMapping.containsKey("Contents"))
		{
			// The Contents value is cast straight to an InputStream.
			InputStream in = (InputStream) obj.getValue(context, "Contents");
			core.storeFileDocumentContent(context, obj, in);
		}
		else if (persist)
		{
			// The flag comes from the top-level parameter entity and is passed unchanged to every
			// nested object.
			core.commit(context, obj);
		}

		return obj;
	}

	private void setReference(IContext context, IDravivoObject target, String associationName, IDravivoIdentifier value)
	{
		DravivoObjectMember<?> member = (DravivoObjectMember<?>) target.getMember(context, associationName);

		// A single reference is overwritten, so of several nested objects only the last one stays;
		// a reference set collects all of them, and any other member type is left unchanged.
		if (member instanceof DravivoObjectReference)
		{
			target.setValue(context, associationName, value);
		}
		else if (member instanceof DravivoObjectReferenceSet)
		{
			((DravivoObjectReferenceSet) member).addValue(context, value);
		}
	}

	private Object readValue(OMElement element, IDataType microflowParameterDataType, boolean isOptional) throws WebserviceException
	{
		Object value = null;

		try
		{
			// The element text is parsed by the target type; any parse failure becomes a Client
			// fault that keeps the cause.
			value = microflowParameterDataType.parseValueFromString(element.getText());
		}
		catch (Exception e)
		{
			throw new WebserviceException("Client", "Invalid value for parameter '" + element.getLocalName() + "'", e);
		}

		// A null result from parsing counts as a missing value.
		if (value == null)
			throw new WebserviceException("Client", "The parameter '" + element.getLocalName() + "' does not contain a value");

		// An empty value is allowed only for String types or optional parameters.
		if ("".equals(value) && microflowParameterDataType.getType() != IDataType.DataTypeEnum.String && !isOptional)
		{
			throw new WebserviceException("Client", "The parameter '" + element.getLocalName() + "' is empty but not optional");
		}

		// An enumeration value must be a key of the enumeration's values; the empty string passes
		// this check, having already cleared the optional test above.
		if (microflowParameterDataType.getType() == IDataType.DataTypeEnum.Enumeration)
		{
			// check if enum value exists
			if (!microflowParameterDataType.getEnumeration().getEnumValues().containsKey(value) && !"".equals(value))
			{
				throw new WebserviceException("Client", "Illegal enumeration value for " + element.getLocalName() + " (" + value+ ")");
			}
		}
		// The parsed value is returned as is for the caller to store.
		return value;
	}
}
