/*
 * Handles the body of a SOAP request to a published service. executeOperation runs the work
 * through WebServiceActionMonitor, passing it this processor, and destroys the session afterwards.
 * executeMicroflow takes the operation from the first child of the root, checks role access to its
 * microflow, then inside a transaction optionally validates the XML, turns each parameter element
 * into a microflow argument, runs the microflow and hands the result to ResultWriter. Parameter
 * conversion recurses through getDravivoObjectValue, creating objects and their associated objects
 * and committing them when the entity is persistable. Failures after the transaction starts are
 * rolled back and surface as WebserviceException.
 */
package com.dravivo.integration.webservices.publish.handling;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.core.CoreException;
import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.core.objectmanagement.DravivoObjectMember;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.internal.InternalIntegration;
import com.dravivo.integration.model.webservices.ModelDataAssociation;
import com.dravivo.integration.model.webservices.ModelDataAttribute;
import com.dravivo.integration.model.webservices.ModelDataMember;
import com.dravivo.integration.model.webservices.ModelPublishedOperation;
import com.dravivo.integration.model.webservices.ModelPublishedParameter;
import com.dravivo.integration.model.webservices.ModelVersionedService;
import com.dravivo.integration.xml.KnownXmlSchemas;
import com.dravivo.integration.xml.SchemaLocationResolver;
import com.dravivo.integration.xml.XmlValidator;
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
import com.dravivo.util.Exceptions;
import com.dravivo.util.paths.Paths;
import com.dravivo.util.roles.RolesUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.axiom.om.OMElement;
import org.apache.commons.lang3.StringUtils;

public class WebServiceCallBodyProcessor {
	private final InternalIntegration integration;
	private final LocalComponent component;
	private final InternalCore core;
	private final ILogNode logger;

	public WebServiceCallBodyProcessor(InternalIntegration integration) {
		this.integration = integration;
		this.component = integration.component();
		core = component.core();
		logger = core.getLogger(IntegrationConstants.WebServicesLogNodeName());
	}

	/**
	 * The session is destroyed in finally even when the monitored action throws, so the context
	 * cannot be reused after this call.
	 */
	public void executeOperation(IMxRuntimeResponse response, OMElement rootElement, ModelVersionedService service, IContext context) {
		try {
			WebServiceActionMonitor.run(new WebServiceMonitoredAction(
					context,
					service.getQualifiedName(),
					IContext.ExecutionType.WEB_SERVICE),
				component.runtime(), response, this, service, rootElement);
		} finally {
			context.getSession().destroy();
			logger.debug("Finished handling web service request for service '" + service.getName() + "'");
		}
	}

	@SuppressWarnings("unchecked")
	void executeMicroflow(ModelVersionedService service, OMElement rootElement, IContext context, IMxRuntimeResponse response) throws WebserviceException {
		// Only the first child element of the root is treated as the operation, and any further
		// children are ignored.
		OMElement operationElement = rootElement.getChildElements().next();
		String operationName = operationElement.getLocalName();

		ModelPublishedOperation operation = service.getOperationsByName().get(operationName);
		if (operation == null) {
			throw new WebserviceException("Client", "Unknown operation '" + operationName + "' for service '" + service.getName() + "'");
		}

		String microflowName = operation.getMicroflow();
		// The access check runs before the transaction starts, so its exceptions bypass the
		// rollback and wrapping in the catch below.
		checkMicroflowAccess(context, microflowName);

		try {
			context.startTransaction();
			
			if (service.getValidate()) {
				// Schema validation runs inside the transaction. A validation failure is therefore
				// handled by the same rollback and fault path.
				// The service's own schema and the SOAP envelope schemas are combined, so one parse
				// checks both the body and the operation in it.
				List<String> schemas = new ArrayList<>();
				schemas.add(service.getXsd());
				// KnownXmlSchemas returns a Scala collection, so its contents are appended through
				// foreach. The resolver is built with an empty list.
				KnownXmlSchemas.schemas().foreach(schema -> schemas.add(schema.content()));
				XmlValidator.validate(rootElement.toString(), schemas.toArray(new String[0]),
						scala.Option.apply(new SchemaLocationResolver(scala.collection.immutable.List$.MODULE$.empty()))).get();
			}

			Map<String, Object> inputParameters = processInputParameters(context, operation, operationElement);
			Object result = core.execute(context, microflowName, false, inputParameters);
			// The transaction ends before the result is written, so a failure while writing still
			// reaches the rollback call in the catch.
			context.endTransaction();
			
			// Validation entries collected during execution are only logged as warnings. The list
			// is then cleared so they do not stay on the context.
			for (DataValidationInfo info : (Collection<DataValidationInfo>) (Collection) context.getDataValidationList()) {
				logger.warn(
						"Validation failed for object '" + info.guid()
							+ "' after execution of microflow '" + microflowName + "' : " + info.errorFields());
			}
			context.getDataValidationList().clear();

			// The result is read and written with the context's sudo variant rather than the
			// caller's context.
			new ResultWriter(integration, response, service.getOptimizedXml()).writeMicroflowResult(context.getSudoContext(), result, operation, service.getTargetNamespace());
		} catch (Throwable t) {
			context.rollbackTransAction();
			if (t instanceof Exception) {
				WebserviceException webserviceException = Exceptions.findException(t, WebserviceException.class);
				if (webserviceException != null) {
					logger.error("An error occurred processing the webservice request", webserviceException);
					throw webserviceException;
				}
			}
			throw new WebserviceException("Server", "Internal server error", t);
		}
	}

	/**
	 * Each child element becomes one entry keyed by the microflow parameter name. A repeated
	 * element overwrites the earlier value, and parameters without an element are absent from the
	 * map.
	 */
	private Map<String, Object> processInputParameters(IContext context, ModelPublishedOperation operation, OMElement eParameters) throws Exception {
		Map<String, Object> parameters = Maps.newHashMap();

		Map<String, IDataType> inParamTypes = core.getInputParameters(operation.getMicroflow());
		Set<String> nonOptionalParams = Sets.newHashSet(inParamTypes.keySet());

		Iterator<OMElement> i = eParameters.getChildElements();
		try {
			while (i.hasNext()) {
				String parameterName = addMicroflowParameter(operation, i.next(), context, parameters, inParamTypes);
				nonOptionalParams.remove(parameterName);
			}
		} catch (Exception e) {
			logger.error("Couldn't handle input parameters", e);
			throw e;
		}
		return parameters;
	}

	/**
	 * A missing microflow raises a runtime exception. Otherwise access is granted when the context
	 * is sudo or the session shares at least one role name with the allowed roles. Example:
	 * allowed {Admin, User} and session {User} are not disjoint, so access is allowed.
	 */
	private void checkMicroflowAccess(IContext context, String microflowName) {
		ModelMicroflow microflow = component.store().microflows().get(microflowName).<ModelMicroflow>getOrElse(() -> null);
		if (null == microflow) {
			throw new DravivoRuntimeException("Microflow '" + microflowName + "' does not exist");
		}

		Set<String> allowedRoles = RolesUtil.getActualRoles(component.projectStore(), microflow.getModelerAllowedUserRoles());
		if (!(context.isSudo() || !Collections.disjoint(allowedRoles, context.getSession().getUserRolesNames()))) {
			StringBuilder message = new StringBuilder();
			message.append("User '").append(context.getSession().getUser().getName()).append("' ");
			message.append("attempted to execute microflow '").append(microflowName).append("', ");
			message.append("but does not have the required permissions");
			logger.warn(message.toString());
			throw new UserException(UserException.ExceptionCategory.Security,
					"Executing action failed for security reasons: " + microflowName);
		}
	}

	private String addMicroflowParameter(ModelPublishedOperation operation, OMElement child, IContext context, Map<String, Object> parameters, Map<String, IDataType> microflowParamsTypes) throws WebserviceException, CoreException {
		String parameterName = child.getLocalName();
		ModelPublishedParameter parameter = operation.getParametersByElementName().get(parameterName);
		// Only the text after the last '.' is used, so "Module.Flow.Order" yields the parameter
		// name "Order".
		String microflowParamName = StringUtils.substringAfterLast(parameter.getMicroflowParameter(), ".");
		IDataType dataType = microflowParamsTypes.get(microflowParamName);

		Object paramValue = null;
		// Persistability is decided once from the parameter's entity and passed down to every
		// nested object.
		boolean persistable = dataType.isDravivoObject() && core.getMetaObject(dataType.getObjectType()).isPersistable();
		if (dataType.isList()) {
			paramValue = getListValue(child, parameter.getDataMembersByElementName(), context, dataType, persistable);
		} else if (dataType.isDravivoObject()) {
			paramValue = getDravivoObjectValue(child, parameter.getDataMembersByElementName(), context, dataType.getObjectType(), persistable);
		} else {
			paramValue = getSimpleValue(child, dataType, parameter.getIsOptional());
		}

		parameters.put(microflowParamName, paramValue);

		return microflowParamName;
	}

	/**
	 * Each child element is one list item. Object items all share the same member map, and simple
	 * items are always treated as not optional.
	 */
	private List<Object> getListValue(OMElement parentOmElement, Map<String, ModelDataMember> dataMembersByElementName, IContext context, IDataType dataType, boolean persist) throws WebserviceException, CoreException {
		List<Object> result = new ArrayList<>();
		Iterator<OMElement> eList = parentOmElement.getChildElements();
		while (eList.hasNext()) {
			OMElement eItem = eList.next();
			Object value;
			if (dataType.isDravivoObject()) {
				value = getDravivoObjectValue(eItem, dataMembersByElementName, context, dataType.getObjectType(), persist);
			} else {
				value = getSimpleValue(eItem, dataType, false);
			}
			result.add(value);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private IDravivoObject getDravivoObjectValue(OMElement eObject, Map<String, ModelDataMember> membersByElementName, IContext context, String entityName, boolean persist) throws CoreException, WebserviceException {

		Iterator<OMElement> eAttributes = eObject.getChildElements();
		IDravivoObject result = core.instantiate(context, entityName);
		while (eAttributes.hasNext()) {
			OMElement eAttribute = eAttributes.next();
			ModelDataMember dataMember = membersByElementName.get(eAttribute.getLocalName());
			if (dataMember instanceof ModelDataAttribute) {
				String attributeName = Paths.getAttributeName(((ModelDataAttribute) dataMember).getAttribute());
				IDataType dataType = core.createDataType(entityName, attributeName);
				Object value = getSimpleValue(eAttribute, dataType, dataMember.getIsOptional());
				result.setValue(context, attributeName, value);
			} else if (dataMember instanceof ModelDataAssociation) {
				ModelDataAssociation association = (ModelDataAssociation) dataMember;
				String associationName = association.getAssociation();
				IMetaAssociation metaAssociation = core.getMetaAssociation(associationName);
				String objectType = null;
				boolean fromParent2Child = core.isSubClassOf(metaAssociation.getParent().getName(), entityName);
				if (fromParent2Child) {
					objectType = metaAssociation.getChild().getName();
				} else {
					objectType = metaAssociation.getParent().getName();
				}

				Iterator<OMElement> eObjects = eAttribute.getChildElements();
				while (eObjects.hasNext()) {
					OMElement eChildObject = eObjects.next();
					Map<String, ModelDataMember> childMembersByElementName = association.getMembersByElementName();
					IDravivoObject subObject = getDravivoObjectValue(eChildObject, childMembersByElementName, context, objectType, persist);

					if (fromParent2Child) {
						// Called once per child element, so a single reference keeps the last
						// child while a reference set collects all of them.
						setAssociationValue(context, result, associationName, subObject.getId());
					} else {
						setAssociationValue(context, subObject, associationName, result.getId());
						if (persist) {
							core.commit(context, subObject);
						}
					}
				}
			}
		}
		// A file document with mapped Contents is stored through storeFileDocumentContent instead
		// of being committed here. Any other object is committed only when persist is set, after
		// its child-side sub-objects.
		if (core.isSubClassOf("System.FileDocument", result.getType()) && membersByElementName.containsKey("Contents")) {
			InputStream contents = (InputStream) result.getValue(context, "Contents");
			core.storeFileDocumentContent(context, result, contents);
		} else if (persist) {
			core.commit(context, result);
		}
		return result;
	}

	/**
	 * Sets a single reference or adds to a reference set; members of any other type are left
	 * unchanged.
	 */
	private void setAssociationValue(IContext context, IDravivoObject result, String associationName, IDravivoIdentifier guid) {
		DravivoObjectMember association = (DravivoObjectMember) result.getMember(context, associationName);
		if ((Object) association instanceof DravivoObjectReference) {
			result.setValue(context, associationName, guid);
		} else if ((Object) association instanceof DravivoObjectReferenceSet) {
			((DravivoObjectReferenceSet) (Object) association).addValue(context, guid);
		}
	}

	@SuppressWarnings("unchecked")
	private Object getSimpleValue(OMElement eAttribute, IDataType dataType, boolean optional) throws WebserviceException {
		Object result = null;
		try {
			result = dataType.parseValueFromString(eAttribute.getText());
		} catch (Exception e) {
			throw new WebserviceException("Client", "Invalid value for parameter '" + eAttribute.getLocalName() + "'", e);
		}

		if (result == null) {
			throw new WebserviceException("Client", "The parameter '" + eAttribute.getLocalName() + "' does not contain a value");
		}
		if ("".equals(result) && dataType.getType() != IDataType.DataTypeEnum.String && !optional) {
			throw new WebserviceException("Client", "The parameter '" + eAttribute.getLocalName() + "' is empty but not optional");
		}
		// Enumeration values must match a known key unless the value is empty.
		if (dataType.getType() == IDataType.DataTypeEnum.Enumeration && !dataType.getEnumeration().getEnumValues().containsKey(result) && !"".equals(result)) {
			throw new WebserviceException("Client", "Illegal enumeration value for " + eAttribute.getLocalName() + " (" + result + ")");
		}
		return result;
	}
}
