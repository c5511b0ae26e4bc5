/*
 * Authenticates an incoming SOAP call from its header according to the service's header
 * authentication setting and returns the context the operation will run in. With no authentication
 * a system context is returned. The username-password path checks the first header child against
 * the stored user, with failed-login counting and blocking, while the custom path imports the
 * first header child through the service's import mapping and hands it to a microflow that must
 * return the user. Both user paths share updateUser to reset the counter and commit, and
 * prepareContext to open a user session; the system sessions used along the way are closed before
 * returning.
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
import com.dravivo.integration.Integration;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.model.integration.ModelHeaderAuthentication;
import com.dravivo.integration.model.webservices.ModelVersionedService;
import com.dravivo.integration.xmlimporter.XmlImporter;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ISession;
import com.dravivo.util.Exceptions;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

public class WebServiceCallHeaderProcessor {

	private final LocalComponent component;
	private final ICore core;
	private final ILogNode logger;
	private final Integration integration;

	public WebServiceCallHeaderProcessor(Integration integration, LocalComponent component) {
		this.integration = integration;
		this.component = component;
		core = component.core();
		logger = core.getLogger(IntegrationConstants.WebServicesLogNodeName());
	}

	/**
	 * A null from the username-password path, which it returns after logging why a login was
	 * refused, becomes the generic Login failed fault, so the caller is not told which check
	 * failed.
	 */
	public IContext authenticate(ModelVersionedService service, OMElement header) throws WebserviceException {
		if (service.getHeaderAuthentication() == ModelHeaderAuthentication.NONE)
			return component.createSystemContext();

		if (header == null)
			throw new WebserviceException("AuthenticationError", "Could not authenticate user, no header provided");

		// Any setting other than NONE or USERNAMEPASSWORD is treated as custom header
		// authentication.
		IContext result = (service.getHeaderAuthentication() == ModelHeaderAuthentication.USERNAMEPASSWORD) ? authenticateUserNamePasswordHeader(header) : authenticateCustomHeader(service, header);
		if (result == null)
			throw new WebserviceException("AuthenticationError", "Login failed");
		return result;
	}

	/**
	 * The username and password elements are matched by local name with no namespace, since each
	 * QName is built from the local part only.
	 */
	private IContext authenticateUserNamePasswordHeader(OMElement header) throws WebserviceException {
		Iterator<OMElement> childElements = header.getChildElements();
		IContext context = null;
		// Only the first child of the header is inspected. A header with no children is
		// rejected with a client fault.
		if (!childElements.hasNext())
			throw new WebserviceException("Client", "No username and password found in the request header");
		OMElement headerItemEntry = childElements.next();
		OMElement usernameElement = headerItemEntry
				.getFirstChildWithName(new QName("username"));
		OMElement passwordElement = headerItemEntry
				.getFirstChildWithName(new QName("password"));

		if (usernameElement == null || passwordElement == null) {
			if (usernameElement == null && passwordElement == null) {
				throw new WebserviceException("Client", "No username and password found in the request header");
			} else if (usernameElement == null) {
				throw new WebserviceException("Client", "No username found in the request header");
			} else {
				throw new WebserviceException("Client", "No password found in the request header.");
			}
		}

		String username = usernameElement.getText();
		String password = passwordElement.getText();
		// User lookup and failed-login bookkeeping run in a system session closed at the end of
		// this block; only a successful login opens a user session.
		try(SystemSession systemSession = SessionFactory$.MODULE$.createSystemSession(component)) {
			IContext systemContext = systemSession.createContext();

			User user = new User(component, systemContext, username);

			// Checks run in a fixed order and the first failure only logs and leaves context null:
			// unknown user, not a web service user, inactive, blocked, wrong password, no user
			// roles. The password is verified only after the account checks pass, so an inactive
			// or blocked account never has its counter changed.
			if (user.getDravivoObject() == null) {
				logger.info("Login FAILED: unknown user '" + username
						+ "'");
			} else if (!user.isWebserviceUser()) {
				logger.info("Login FAILED: webservice login attempt for normal user '"
						+ username + "'");
			} else if (!user.isActive()) {
				logger.info("Login FAILED: user '" + username
						+ "' is not active");
			} else if (user.isBlocked()) {
				logger.info("Login FAILED: user '" + username
						+ "' is blocked");
			} else if (!core.authenticate(systemContext, user, password)) {
				// Outside development each wrong password increments and commits the counter, and
				// the attempt that brings it to 3 also blocks the user. A user at 2 failures goes
				// to 3 and is blocked; the logged duration is the cluster manager interval in
				// milliseconds divided by 60000, so 300000 reads as 5 minutes. In development the
				// counter is left untouched.
				if (!core.isInDevelopment()) {
					int failedLogins = user.getFailedLogins() + 1;
					user.setFailedLogins(failedLogins);
					if (failedLogins >= 3) {
						user.setBlocked(true);
						logger.info("Login FAILED: invalid password for user '" + username + "', user failed to login for the third time and therefore is blocked now for approximately " + (core.getConfiguration().getClusterManagerActionInterval() / 60000L) + " minutes");
					} else {
						logger.info("Login FAILED: invalid password for user '" + username + "' ("+failedLogins+" failed "+(failedLogins==1 ? "login)" : "logins)"));
					}
					user.commit();
				} else {
					logger.info("Login FAILED: invalid password for user '"+username+"'");
				}
			} else if (user.getUserRoleNames().isEmpty()) {
				logger.info("Login FAILED: user '"+username+"' does not have any userroles");
			} else {
				updateUser(user);
				// finally create the user session and its context
				context = prepareContext(user);
			}
		} catch (CoreException e) {
			throw new WebserviceException("Server", "Internal server error, please contact your provider for more information", e);
		}
		return context;
	}
	
	private IContext prepareContext(User user) {
		ISession session = SessionFactory$.MODULE$.createUserSession(component, user);
		IContext context = session.createContext();
		logger.debug("Login OK: user '" + user.getName() + "' (Number of concurrent users: " + core.getNumberConcurrentSessions() + ").");
		return context;
	}

	/**
	 * Runs on every successful login of either path: fixes the language, resets a non-zero
	 * failed-login counter, records the last login only when configured to, then commits.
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
	
	/**
	 * The header microflow runs inside a transaction on a system context. On success the
	 * transaction is ended, validation problems recorded on the context are only logged as
	 * warnings and then cleared, and a user session is opened for the returned user.
	 */
	private IContext authenticateCustomHeader(ModelVersionedService service, OMElement header) throws WebserviceException {
		try(SystemSession systemSession = SessionFactory$.MODULE$.createSystemSession(component)) {
			IContext systemContext = systemSession.createContext();
			try {
				systemContext.startTransaction();

				Map<String, Object> inputParameters = processInputParameters(systemContext, service, header);
				// The result is cast to an object, so a microflow returning something else fails
				// here and ends up as a generic Server fault through the catch below.
				IDravivoObject returnObject = (IDravivoObject) core.execute(systemContext, service.getHeaderMicroflow(), false, inputParameters);
				
				User user = validateCustomHeaderUser(systemContext, returnObject);
				
				systemContext.endTransaction();
				for (DataValidationInfo validation : (Collection<DataValidationInfo>) (Collection) systemContext.getDataValidationList()) {
					logger.warn("Validation failed for object '" + validation.guid()
							+ "' after execution of microflow '" + service.getHeaderMicroflow()
							+ "' : " + validation.errorFields());
				}
				systemContext.getDataValidationList().clear();
				// Create the user's context
				return prepareContext(user);
			} catch (Throwable t) {
				// Any failure rolls back first, including the AuthenticationError faults thrown by
				// validateCustomHeaderUser and processInputParameters.
				systemContext.rollbackTransAction();
				// A WebserviceException found through Exceptions.findException is rethrown so its
				// fault code reaches the caller; any other throwable, including errors, becomes a
				// generic Server fault with it as cause.
				if (t instanceof Exception) {
					final WebserviceException we = (WebserviceException) Exceptions.findException(t, WebserviceException.class);
					if (we != null) {
						throw we;
					}
				}
				throw new WebserviceException("Server", "Internal server error", t);
			}
		}
	}

	/**
	 * A null result, an inactive user and a blocked user all give the caller the same
	 * Authentication failed message, with the reason only in the log. Unlike the username-password
	 * path, no failed-login counting happens here.
	 */
	private User validateCustomHeaderUser(IContext context, IDravivoObject returnObject) throws WebserviceException {
		if (returnObject == null) {
			logger.error("No user returned by custom header microflow.");
			throw new WebserviceException("AuthenticationError", "Authentication failed.");
		}
			
		User user = new User(component, context, returnObject);
		
		if (!user.isActive()) {
			logger.info("Login FAILED: user '" + user.getName()
					+ "' is not active");
			throw new WebserviceException("AuthenticationError", "Authentication failed.");
		} else if (user.isBlocked()) {
			logger.info("Login FAILED: user '" + user.getName()
					+ "' is blocked");
			throw new WebserviceException("AuthenticationError", "Authentication failed.");					
		}
		
		try {
			updateUser(user);
		} catch (CoreException e) {
			throw new WebserviceException("Server", "Internal server error, please contact your provider for more information", e);
		}
		return user;
	}

	/**
	 * Only the first header child is imported, and the imported object is bound to the first name
	 * the microflow's parameter map yields from its key iterator; no other parameter is filled. A
	 * header without children, an import failure or a microflow without parameters all land in the
	 * catch as an AuthenticationError fault.
	 */
	private Map<String, Object> processInputParameters(IContext context, ModelVersionedService service, OMElement header) throws WebserviceException {
		try {
			OMElement inputElement = (OMElement) header.getChildElements().next();
			
			
			// toStringWithConsume consumes the element, so it cannot be read again afterwards.
			// The bytes are encoded as UTF-8.
			String xml = inputElement.toStringWithConsume();
			ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
			XmlImporter helper = new XmlImporter(integration, component, context);
			IDravivoObject object = (IDravivoObject) helper.importXmlStream(input, service.getImportMapping(), null, true, -1, false, false);
			
			Map<String, IDataType> params = core.getInputParameters(service.getHeaderMicroflow());
			Map<String, Object> inputParameters = Maps.newHashMap();
			inputParameters.put(params.keySet().iterator().next(), object);
			return inputParameters;
		} catch (Exception e) {
			throw new WebserviceException("AuthenticationError", "Couldn't handle authentication header.", e);
		}
	}
	

}
