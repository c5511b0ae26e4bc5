/*
 * Turns the SOAP header of a call to a published web service into an IContext for running the
 * operation, according to the service's header authentication mode. authenticate returns a system
 * context when no authentication is set. Otherwise it needs a header and sends it either to
 * username and password checking or to a custom header microflow that returns the user. Both
 * successful paths call updateUser, which resets the failed login count and commits the user, and
 * then prepareContext, which opens a user session. Failures become WebserviceException with fault
 * code "Client" or "Server".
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
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.internal.InternalIntegration;
import com.dravivo.integration.model.integration.ModelHeaderAuthentication;
import com.dravivo.integration.model.integration.ModelVersionedService;
import com.dravivo.integration.util.IteratorUtil;
import com.dravivo.integration.xmlimporter.XmlImporter;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.util.Exceptions;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

public class WebServiceCallHeaderProcessor {
	private final LocalComponent component;
	private final ICore core;
	private final ILogNode logger;
	private final InternalIntegration integration;

	public WebServiceCallHeaderProcessor(InternalIntegration integration) {
		this.integration = integration;
		this.component = integration.component();
		this.core = component.core();
		this.logger = core.getLogger(IntegrationConstants.WebServicesLogNodeName());
	}

	public IContext authenticate(ModelVersionedService service, OMElement header) 
		throws WebserviceException {
		IContext context;
		// The NONE mode is checked before the header null check, so a service without
		// authentication accepts a request that has no header.
		if (service.getHeaderAuthentication() == ModelHeaderAuthentication.NONE) {
			context = core.createSystemContext();
		} else if (header == null) {
			throw new WebserviceException ("Client", 
					"Could not authenticate user, no header provided");
		} else if (service.getHeaderAuthentication() == ModelHeaderAuthentication.USERNAMEPASSWORD) {
			context = authenticateUserNamePasswordHeader(header);
		} else {
			context = authenticateCustomHeader(service, header);
		}
		// Only the username and password path returns null; the custom header path either returns
		// a context or throws.
		if (context == null) {
			throw new WebserviceException ("Client", 
					"Login failed");
		}
		return context;
	}

	private IContext authenticateUserNamePasswordHeader(OMElement header) 
		throws WebserviceException {
		IContext context = null;
		// The header's first child element is expected to wrap "username" and "password" elements
		// without a namespace. The wrapper's own name is not checked.
		OMElement child = header.getFirstElement();
		if (child == null) {
			throw new WebserviceException ("Client",
					"No username and password found in the request header");
		}
		OMElement usernameEle = child.getFirstChildWithName(new QName(
					"username"));
		OMElement passwordEle = child.getFirstChildWithName(new QName(
					"password"));
		if (usernameEle == null || passwordEle == null) {
			if (usernameEle == null && passwordEle == null) {
				throw new WebserviceException ("Client",
						"No username and password found in the request header");
			} else if (usernameEle == null) {
				throw new WebserviceException ("Client",
						"No username found in the request header");
			} else {
				throw new WebserviceException ("Client",
						"No password found in the request header.");
			}
		} else {
			String username = usernameEle.getText();
			String password = passwordEle.getText();

			// The checks run in a temporary system session that the try-with-resources closes.
			try (SystemSession sysContext = SessionFactory$.MODULE$
					.createSystemSession(component)) {
				IContext tempContext = sysContext.createContext();
				User user = new User(component, tempContext, username);
				// Each failing check only logs and leaves context null, so the caller reports the
				// same "Login failed" whichever check failed.
				if (user.getDravivoObject() == null) {
					logger.info("Login FAILED: unknown user '"
							+ username + "'");
				} else if (!user.isWebserviceUser()) {
					logger.info("Login FAILED: webservice login attempt for"
							+ " normal user '" + username + "'");
				} else if (!user.isActive()) {
					logger.info(
							"Login FAILED: user '" + username + "' is not active");
				} else if (user.isBlocked()) {
					logger.info(
							"Login FAILED: user '" + username + "' is blocked");
				} else if (!core.authenticate(tempContext, user, password)) { 
					// In development mode a wrong password is only logged; the failed login count
					// is not changed.
					if (!core.isInDevelopment()) 
					{
						int failedLoginsCount = user.getFailedLogins() + 1;
						user.setFailedLogins(failedLoginsCount);
						// For example, a user with 2 failed logins reaches 3 here and is blocked.
						// The minutes shown are the cluster manager action interval divided by
						// 60000, truncated, so 90000 gives 1.
						if (failedLoginsCount >= 3) {
							user.setBlocked(true);
							logger.info("Login FAILED: invalid password for user '" + username
									+ "', user failed to login for the third time and therefore is "
									+ "blocked now for approximately "
									+ (core.getConfiguration().getClusterManagerActionInterval() / 60000) 
									+ " minutes");
						} else {
							logger.info("Login FAILED: invalid password for user '" + username
									+ "' (" + failedLoginsCount + " failed "
									+ (failedLoginsCount == 1 ? "login)" : "logins)"));
						}
							// Persists the new failed login count and, when set, the blocked flag.
							user.commit();
						}
						else
						{
							logger.info("Login FAILED: invalid password for user '" + username
									+ "'");
						}
				} else if (user.getUserRoleNames().isEmpty()) {
					logger.info("Login FAILED: user '" + username
							+ "' does not have any userroles");
				} else {
					// The user is updated and committed before the session is created.
					updateUser(user);
					context = prepareContext(user);
				}
			} catch (CoreException e) {
				throw new WebserviceException ("Server",
						"Internal server error, please contact your " + "provider for more information", e); 
			}
		}
		return context;
	}

	private IContext prepareContext(User user) {
		IContext context = SessionFactory$.MODULE$.createUserSession(component, user).createContext();
		logger.debug("Login OK: user '" + user.getName() + "' (Number of concurrent sessions: "
				+ core.getNumberConcurrentSessions() + ").");
		return context;
	}

	private void updateUser(User user) throws CoreException {
		user.fixLanguage();
		// The count is reset only when it is non-zero, but the commit after it always runs.
		if (user.getFailedLogins() != 0) {
			user.setFailedLogins(0);
		}
		if (core.getConfiguration().shouldTrackWebServiceUserLastLogin()) {
			user.updateLastLogin();
		}
		user.commit();
	}

	private IContext authenticateCustomHeader(ModelVersionedService service, OMElement header) 
		throws WebserviceException {
		// The header microflow runs in its own transaction in a system session, which is rolled
		// back on any Throwable.
		try (SystemSession session = SessionFactory$.MODULE$
				.createSystemSession(component)) {
			IContext context = session.createContext();
			try {
				context.startTransaction();
				Map<String, Object> inputParams = processInputParameters(
						context, service, header);
				Object result = core.execute(context, service.getHeaderMicroflow(),
						false, inputParams);
				// The user is validated before endTransaction, so a rejected user also rolls back
				// the changes made by the microflow.
				User user = validateCustomHeaderUser(context, (IDravivoObject) result);
				context.endTransaction();

				// Data validation failures left after the microflow are only logged as warnings,
				// then cleared; they do not stop the login.
				for (DataValidationInfo info : (Collection<DataValidationInfo>) (Collection) context.getDataValidationList()) {
					logger.warn("Validation failed for object '" + info.guid()
							+ "' after execution of microflow '"
							+ service.getHeaderMicroflow() + "' : "
							+ info.errorFields());
				}
				context.getDataValidationList().clear();
				return prepareContext(user);
			} catch (Throwable e) {
				context.rollbackTransAction();
				// When findException yields a WebserviceException, it is rethrown unchanged so its
				// fault code, such as "Client" from validation, is kept. Any other failure becomes
				// a "Server" fault.
				if (e instanceof Exception) {
					WebserviceException ex = (WebserviceException) Exceptions
						.findException(e, WebserviceException.class);
					if (ex != null) {
						throw ex;
					} else {
						throw new WebserviceException("Server",
								"Internal server error", e);
					} 
				} else {
					throw new WebserviceException("Server",
							"Internal server error", e);
				}
			}
		} 
	}

	private User validateCustomHeaderUser(IContext context, IDravivoObject userObj) 
		throws WebserviceException {
		if (userObj == null) {
			logger.error("No user returned by custom header microflow.");
			throw new WebserviceException ("Client",
					"Authentication failed.");
		}
		// Unlike the username and password path, only the active and blocked flags are checked
		// here; the password, the webservice user flag and the user roles are not.
		User user = new User(component, context, userObj);
		if (!user.isActive()) {
			logger.info(
					"Login FAILED: user '" + user.getName() + "' is not active");
			throw new WebserviceException ("Client",
					"Authentication failed.");
		}
		if (user.isBlocked()) {
			logger.info(
					"Login FAILED: user '" + user.getName() + "' is blocked");
			throw new WebserviceException ("Client",
					"Authentication failed.");
		}
		try {
			updateUser(user);
		} catch (CoreException e) {
			throw new WebserviceException ("Server",
					"Internal server error, please contact your provider for more information", e); 
		}
		return user;
	}

	private Map<String, Object> processInputParameters(IContext context, ModelVersionedService service, OMElement header) 
		throws WebserviceException {
			try {
				// Only the first element child of the header is imported, through the service's
				// import mapping. Its serialized text is read back as UTF-8 bytes.
				OMElement child = IteratorUtil.ofType(OMElement.class,
						header.getChildElements()).next();
				ByteArrayInputStream bais = new ByteArrayInputStream(child.toStringWithConsume().getBytes(StandardCharsets.UTF_8));
				XmlImporter importer = new XmlImporter(integration, context);
				IDravivoObject inputObj = (IDravivoObject) importer.importXmlStream(bais, service.getImportMapping(), null, true, -1, false, false);
				Map<String, IDataType> inputParams = core.getInputParameters(service.getHeaderMicroflow());
				Map<String, Object> result = Maps.newHashMap();
				// The imported object is bound to the first name that the parameter key set
				// iterator yields, which fits a header microflow with one input parameter.
				result.put(inputParams.keySet().iterator().next(), inputObj);
				return result;
			} catch (Exception e) {
				throw new WebserviceException ("Client",
						"Couldn't handle authentication header.", e);
			}
	}
}
