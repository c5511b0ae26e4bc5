/*
 * Authenticates an incoming web service call from its SOAP header and returns the context the call
 * should run in. The mode is chosen by the service's header authentication setting.
 * Username/password checks the credentials against stored users. The custom mode imports the
 * header through the service's import mapping, runs the service's header microflow and validates
 * the user it returns. Both checking paths work inside a short-lived system session that is closed
 * in a finally block. On success both go through updateUser and then prepareContext. Bad input or
 * credentials become client faults and internal errors become server faults.
 */
package com.dravivo.integration.webservices.publish.handling;

import com.google.common.collect.Maps;
import com.dravivo.core.CoreException;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.core.session.SessionFactory$;
import com.dravivo.core.session.SystemSession;
import com.dravivo.core.session.User;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.integration.importer.ImportParameters;
import com.dravivo.integration.importer.xml.XmlImporter;
import com.dravivo.integration.internal.InternalIntegration;
import com.dravivo.integration.model.importmappings.ModelImportMapping;
import com.dravivo.integration.model.webservices.ModelHeaderAuthentication;
import com.dravivo.integration.model.webservices.ModelVersionedService;
import com.dravivo.integration.util.IteratorUtil;
import com.dravivo.integration.webservices.WebserviceException;
import com.dravivo.integration.webservices.WebserviceExceptionFaultCode;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.util.Exceptions;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

import scala.Option;

public class WebServiceCallHeaderProcessor
{
	private final ICore core;
	private final LocalComponent component;
	private final ILogNode logger;
	private final InternalIntegration integration;
	
	public WebServiceCallHeaderProcessor(InternalIntegration integration) {
		this.integration = integration;
		this.component = integration.component();
		this.core = component.core();
		this.logger = core.getLogger(IntegrationConstants.WebServicesLogNodeName());
	}

	/**
	 * NONE returns a system context without looking at the header. Every other mode needs a
	 * header. The username/password path returns null for each rejected login, and that null
	 * becomes a generic "Login failed" fault, so the caller never learns which check failed.
	 */
	public IContext authenticate(ModelVersionedService service, OMElement header) throws WebserviceException {
		if (service.getHeaderAuthentication() == ModelHeaderAuthentication.NONE) {
			return core.createSystemContext();
		}

		if (header == null) {
			throw new WebserviceException(WebserviceExceptionFaultCode.client(),"Could not authenticate user, no header provided", null);
		}

		// Any mode other than NONE and USERNAMEPASSWORD is handled as a custom header.
		IContext ret = service.getHeaderAuthentication() == ModelHeaderAuthentication.USERNAMEPASSWORD ? 
				authenticateUserNamePasswordHeader(header) 
				: authenticateCustomHeader(service, header);
		
		if (ret == null) {
			throw new WebserviceException(WebserviceExceptionFaultCode.client(), "Login failed", null);
		}
		return ret;
	}
	
	private IContext authenticateUserNamePasswordHeader(OMElement header) throws WebserviceException {
		IContext result = null;
		// Takes the first child of the SOAP header as the credentials element; a header with no
		// child elements is rejected as a client fault.
		if (!header.getChildElements().hasNext()) {
			throw new WebserviceException(WebserviceExceptionFaultCode.client(), "No username and password found in the request header", null);
		}
		OMElement element = (OMElement) header.getChildElements().next();
		// Both names are matched without a namespace, and only the first matching child of the
		// credentials element is read.
		OMElement userNameElement = element.getFirstChildWithName(new QName("username"));
		OMElement passwordElement = element.getFirstChildWithName(new QName("password"));

		if (userNameElement == null || passwordElement == null) {
			if (userNameElement == null && passwordElement == null) {
				throw new WebserviceException(WebserviceExceptionFaultCode.client(), "No username and password found in the request header", null);
			} else if (userNameElement == null) {
				throw new WebserviceException(WebserviceExceptionFaultCode.client(), "No username found in the request header", null);
			} else {
				throw new WebserviceException(WebserviceExceptionFaultCode.client(), "No password found in the request header.", null);
			}
		}
		String userName = userNameElement.getText();
		String password = passwordElement.getText();
		
		// Each rejection branch below only logs and leaves result null. A CoreException from the
		// session or user operations becomes a server fault instead.
		try {
			SystemSession systemSession = SessionFactory$.MODULE$.createSystemSession(component);
			try {
				IContext systemContext = systemSession.createContext();
				User user = new User(component, systemContext, userName);
	
				// UNKNOWN USER.
				if (user.getDravivoObject() == null) {
					logger.info("Login FAILED: unknown user '" + userName + "'");
				}
				// CHECK IF USER IS ALLOWED TO LOG IN VIA WEBSERVICES
				else if (!user.isWebserviceUser()) {
					logger.info("Login FAILED: webservice login attempt for normal user '" + userName + "'");
				}
				// USER IS NOT ACTIVE.
				else if (!user.isActive()) {
					logger.info("Login FAILED: user '" + userName + "' is not active");
				}
				// BLOCKED USER.
				else if (user.isBlocked()) {
					logger.info("Login FAILED: user '" + userName + "' is blocked");
				}
				// WRONG PASSWORD
				else if (!core.authenticate(systemContext, user, password)) {
					// In development mode a wrong password is only logged, and the counter and
					// blocked flag are left unchanged.
					if (!core.isInDevelopment()) {
						int failedLogins = user.getFailedLogins() + 1;
						user.setFailedLogins(failedLogins);
						// For example, a user with 2 stored failures who sends a wrong password
						// reaches 3 and is blocked. The interval is divided by 60 and 1000 with
						// integer division, so 300000 is reported as 5 minutes.
						if (failedLogins >= 3) {
							user.setBlocked(true);
							logger.info(new StringBuilder()
									.append("Login FAILED: invalid password for user '")
									.append(userName)
									.append("', user failed to login for the third time and therefore is blocked now for approximately ")
									.append(core.getConfiguration().getClusterManagerActionInterval() / 60 / 1000)
									.append(" minutes").toString());
						} else {
							logger.info(new StringBuilder()
									.append("Login FAILED: invalid password for user '")
									.append(userName)
									.append("' (")
									.append(failedLogins)
									.append(" failed ")
									.append(failedLogins == 1 ? "login)" : "logins)").toString());
						}
						// Persists the new counter and, when it is set, the blocked flag.
						user.commit();
					} else {
						logger.info(new StringBuilder()
								.append("Login FAILED: invalid password for user '")
								.append(userName).append("'").toString());
					}
				} else {
					// CORRECT PASSWORD
					// USER IS NOT ASSIGNED USERROLES.
					if (user.getUserRoleNames().isEmpty()) {
						logger.info("Login FAILED: user '" + userName + "' does not have any userroles");
					} else {
						updateUser(user);
						result = prepareContext(user);
					}
				}
			} finally {
				if (systemSession != null)
					systemSession.close();
			}
		} catch (CoreException e) {
			throw new WebserviceException(WebserviceExceptionFaultCode.server(), "Internal server error, please contact your provider for more information", e);
		}
		return result;
	}
	
	/**
	 * Each successful login gets a new user session. The system session used for the checks is
	 * closed separately by the caller.
	 */
	private IContext prepareContext(User user) {
		IContext result = SessionFactory$.MODULE$
				.createUserSession(component, user).createContext();
		logger.debug("Login OK: user '" + user.getName() + "' (Number of concurrent sessions: "
				+ core.getNumberConcurrentSessions() + ").");
		
		return result;
	}

	/**
	 * Only writes the counter when it is non-zero, and only records the last login when
	 * configuration asks for it. The commit always runs, which also persists the language fix.
	 */
	private void updateUser(User user) throws CoreException {
		user.fixLanguage();
		if (user.getFailedLogins() != 0) {
			user.setFailedLogins(0);
		}
		if (core.getConfiguration().shouldTrackWebServiceUserLastLogin()) {
			user.updateLastLogin();
		}
		user.commit();
	}
	
	private IContext authenticateCustomHeader(ModelVersionedService service, OMElement header) throws WebserviceException {
		
		// The import, the microflow and the user update all run in one transaction, so if any step
		// throws, the rollback discards the imported objects and the user changes together.
		SystemSession systemSession = SessionFactory$.MODULE$.createSystemSession(component);
		try {
			IContext systemContext = systemSession.createContext();
			try {
				systemContext.startTransaction();
				Map<String, Object> inputArguments = processInputParameters(systemContext, service, header);
				// The cast expects the microflow to return a user object. A null result is passed
				// on and rejected in validateCustomHeaderUser.
				IDravivoObject userObject = (IDravivoObject) core.execute(systemContext, service.getHeaderMicroflow(), false, inputArguments);
				User user = validateCustomHeaderUser(systemContext, userObject);
				systemContext.endTransaction();
				
				// Validation problems from the microflow are only logged as warnings, then cleared
				// so they do not stay on the system context.
				for (DataValidationInfo validationInfo : (Collection<DataValidationInfo>) (Collection) systemContext.getDataValidationList()) {
					logger.warn("Validation failed for object '" + validationInfo.guid() + "' after execution of microflow '" + service.getHeaderMicroflow()
							+ "' : " + validationInfo.errorFields());
				}
				systemContext.getDataValidationList().clear();
				
				return prepareContext(user);
			} catch (Throwable e) {
				systemContext.rollbackTransAction();
				if (e instanceof Exception) { 
					WebserviceException we = (WebserviceException) Exceptions.findException(e, WebserviceException.class);
					if (we != null) {
						throw we;
					}
				}
				
				throw new WebserviceException(WebserviceExceptionFaultCode.server(),"Internal server error", e);
			}
		} finally {
			if (systemSession != null) 
				systemSession.close();
		}
	}

	/**
	 * Applies the same active and blocked checks as the username path, but no password, role or
	 * webservice-user check. Each rejection returns the same generic message, while the log
	 * records the reason.
	 */
	private User validateCustomHeaderUser(IContext context, IDravivoObject userObject) throws WebserviceException {
		if (userObject == null) {
			logger.error("No user returned by custom header microflow.");
			throw new WebserviceException(WebserviceExceptionFaultCode.client(), "Authentication failed.", null);
		}
		
		User user = new User(component, context, userObject);
		
		// USER IS NOT ACTIVE.
		if (!user.isActive()) {
			logger.info("Login FAILED: user '" + user.getName() + "' is not active");
			throw new WebserviceException(WebserviceExceptionFaultCode.client(), "Authentication failed.", null);
		}
		// BLOCKED USER.
		if (user.isBlocked()) {
			logger.info("Login FAILED: user '" + user.getName() + "' is blocked");
			throw new WebserviceException(WebserviceExceptionFaultCode.client(), "Authentication failed.", null);
		}

		try {
			updateUser(user);
			return user;
		} catch (CoreException e) {
			throw new WebserviceException(WebserviceExceptionFaultCode.server(), "Internal server error, please contact your provider for more information", e);
		}
	}
	
	// Imports the header XML and passes the first imported object as the header microflow's single input argument.
	private Map<String, Object> processInputParameters(IContext context, ModelVersionedService service, OMElement header) throws WebserviceException {
		try {
			// Only the first element child of the header is serialized. If there is none, next()
			// throws and the catch below reports a client fault.
			String xml = IteratorUtil.ofType(OMElement.class, header.getChildElements()).next().toStringWithConsume();
			ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
			String importMappingName = service.getHeaderImportMapping();
			ModelImportMapping mapping = integration.getImportMapping(importMappingName);
			if (mapping == null) {
				throw new DravivoRuntimeException("No mapping found with name: " + importMappingName);
			}
				
			ImportParameters params = new ImportParameters(mapping, null, false, -1);
			// Only the first imported object is used. An import that yields nothing passes null to
			// the microflow.
			Option<IDravivoObject> processedObjects = new XmlImporter(integration, context).importStream(inputStream, params).headOption();
			IDravivoObject userObject = null;
			if (processedObjects.isDefined())
				userObject = processedObjects.get();
			Map<String, ?> inputParams = core.getInputParameters(service.getHeaderMicroflow());
			Map<String, Object> inputArguments = Maps.newHashMap();
			// The argument is keyed by the first name in the microflow's parameter map. With more
			// than one parameter, which name is used depends on that map's iteration order.
			inputArguments.put(inputParams.keySet().iterator().next(), userObject);
			return inputArguments;
		} catch (Exception e) {
			throw new WebserviceException(WebserviceExceptionFaultCode.client(), "Couldn't handle authentication header.", e);
		}
	}
	
}
