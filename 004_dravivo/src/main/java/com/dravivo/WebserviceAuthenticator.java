/*
 * Authenticates the SOAP header of an incoming request according to the versioned service's
 * header-authentication mode and returns the context the request runs under. authenticate picks
 * the path: mode NONE yields a system context; USERNAMEPASSWORD reads username and password
 * elements and checks them against the stored user; any other mode imports the header XML, runs
 * the service's header microflow and expects a user object back. Both user paths do their checks
 * inside a short-lived system session, reset the user's counters through prepareUserLogin and then
 * open a separate user session in createUserContext. Failures surface as WebserviceException with
 * fault code "Client", "AuthenticationError" or "Server".
 */
package com.dravivo;

import com.google.common.collect.Maps;
import com.dravivo.core.CoreException;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.core.session.SystemSession;
import com.dravivo.core.session.User;
import com.dravivo.integration.Integration;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.model.integration.ModelHeaderAuthentication;
import com.dravivo.integration.model.webservices.ModelVersionedService;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.util.Exceptions;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

public class WebserviceAuthenticator
{
	private final Integration integration;
	private final LocalComponent component;
	private final ICore core;
	private final ILogNode logger;

	public WebserviceAuthenticator(Integration integration, LocalComponent component)
	{
		this.integration = integration;
		this.component = component;
		this.core = component.core();
		logger = core.getLogger(IntegrationConstants.WebServicesLogNodeName());
	}

	/**
	 * Never returns null to its caller: a null result from either login path becomes an
	 * "AuthenticationError" fault with the generic text "Login failed".
	 */
	public IContext authenticate(ModelVersionedService service, OMElement header) throws WebserviceException
	{
		if (service.getHeaderAuthentication() == ModelHeaderAuthentication.NONE)
		{
			// no authentication is needed
			return component.createSystemContext();
		}

		// The header is only required once authentication is actually needed, so services with
		// mode NONE accept envelopes without a header.
		if (header == null)
		{
			throw new WebserviceException("AuthenticationError", "Could not authenticate user, no header provided");
		}

		// Every mode other than NONE and USERNAMEPASSWORD falls through to the microflow path.
		IContext context = service.getHeaderAuthentication() == ModelHeaderAuthentication.USERNAMEPASSWORD ? authenticateUsernamePassword(header) : authenticateWithMicroflow(service, header);
		if (context == null)
		{
			throw new WebserviceException("AuthenticationError", "Login failed");
		}
		return context;
	}

	/**
	 * Reports rejected logins by returning null instead of throwing, so unknown user, wrong
	 * password, blocked account and so on all reach the client as the same "Login failed" fault;
	 * the specific reason is only logged. Only malformed headers and internal errors throw here.
	 */
	private IContext authenticateUsernamePassword(OMElement header) throws WebserviceException
	{
		User user;
		IContext userContext = null;
		// Only the first child of the header is read; a header with no children gives a client
		// fault.
		OMElement usernamePasswordTag = header.getFirstElement();
		if (usernamePasswordTag == null)
		{
			throw new WebserviceException("Client", "No username and password found in the request header");
		}
		String username;
		String password;

		OMElement usernameTag = usernamePasswordTag.getFirstChildWithName(new QName("username"));
		OMElement passwordTag = usernamePasswordTag.getFirstChildWithName(new QName("password"));
		// Missing elements are reported separately so the client fault says whether the username,
		// the password or both are absent.
		if (usernameTag == null || passwordTag == null)
		{
			if (usernameTag == null && passwordTag == null)
			{
				throw new WebserviceException("Client", "No username and password found in the request header");
			}
			else if (usernameTag == null)
			{
				throw new WebserviceException("Client", "No username found in the request header");
			}
			throw new WebserviceException("Client", "No password found in the request header.");
		}
		username = usernameTag.getText();
		password = passwordTag.getText();

		// The system session is closed when this block ends; its context is used only to load the
		// user and commit counter changes.
		try (SystemSession session = component.sessionManager().createSystemSession(component))
		{
			IContext context = session.createContext();
			user = new User(component, context, username);

			// Checks run in a fixed order: existence, web-service flag, active, blocked, then
			// password. The failed-login counter therefore only grows for a wrong password on an
			// otherwise eligible user.
			if (user.getDravivoObject() == null)
			{
				logger.info("Login FAILED: unknown user '" + username + "'");
			}
			else if (!user.isWebserviceUser())
			{
				logger.info("Login FAILED: webservice login attempt for normal user '" + username + "'");
			}
			else if (!user.isActive())
			{
				logger.info("Login FAILED: user '" + username + "' is not active");
			}
			else if (user.isBlocked())
			{
				logger.info("Login FAILED: user '" + username + "' is blocked");
			}
			else if (!core.authenticate(context, user, password))
			{
				// In development mode wrong passwords are logged but not counted, so accounts are
				// never blocked there.
				if (!core.isInDevelopment())
				{
					// Example: a user with 2 earlier failures gets failedLogins = 3, which reaches
					// the limit and blocks the account; a user with 0 gets 1 and the log reads "(1
					// failed login)".
					int failedLogins = user.getFailedLogins() + 1;

					user.setFailedLogins(failedLogins);
					if (failedLogins >= MAXIMUM_NUMBER_OF_FAILED_LOGINS)
					{
						user.setBlocked(true);
						// The reported duration is the cluster manager action interval in
						// milliseconds divided by 60000 with integer division, e.g. 300000 ms
						// prints 5.
						logger.info("Login FAILED: invalid password for user '" + username + "', user failed to login for the third time and therefore is blocked now for approximately "
								+ (core.getConfiguration().getClusterManagerActionInterval() / (60 * 1000)) + " minutes");
					}
					else
					{
						logger.info("Login FAILED: invalid password for user '" + username + "' (" + failedLogins + " failed " + (failedLogins == 1 ? "login)" : "logins)"));
					}
					user.commit();
				}
				else
				{
					logger.info("Login FAILED: invalid password for user '" + username + "'");
				}
			}
			else
			{
				// A correct password is still rejected when the user has no roles;
				// prepareUserLogin is not reached, so the failed-login counter is left unchanged.
				if (user.getUserRoleNames().isEmpty())
				{
					logger.info("Login FAILED: user '" + username + "' does not have any userroles");
				}
				else
				{
					// The counter reset and commit happen before the user session is created.
					prepareUserLogin(user);
					userContext = createUserContext(user);
				}
			}
		}
		catch (CoreException e)
		{
			throw new WebserviceException("Server", "Internal server error, please contact your provider for more information", e);
		}
		return userContext;
	}

	/**
	 * Number of consecutive wrong passwords after which the account is set to blocked.
	 */
	private final static int MAXIMUM_NUMBER_OF_FAILED_LOGINS = 3;

	/**
	 * Opens a new session for the user, separate from the system session used for the checks, and
	 * returns a context on it.
	 */
	private IContext createUserContext(User user) throws CoreException
	{
		IContext user2 = component.sessionManager().createSession(user, false).createContext();
		logger.debug("Login OK: user '" + user.getName() + "' (Number of concurrent users: " + core.getNumberConcurrentSessions() + ").");
		return user2;
	}

	/**
	 * Shared by both login paths once a user is accepted. The counter is only written when
	 * non-zero, last-login tracking depends on configuration, and the user is committed in every
	 * case.
	 */
	private void prepareUserLogin(User user) throws CoreException
	{
		// user is logged in
		user.fixLanguage();
		if (user.getFailedLogins() != 0)
		{
			user.setFailedLogins(0);
		}
		if (core.getConfiguration().shouldTrackWebServiceUserLastLogin())
		{
			user.updateLastLogin();
		}
		user.commit();
	}

	/**
	 * Runs import, microflow and user checks in one transaction on a system-session context. Any
	 * Throwable rolls it back; for Exceptions a WebserviceException found by
	 * Exceptions.findException is rethrown unchanged, so the microflow decides the fault, while
	 * everything else becomes a "Server" fault.
	 */
	private IContext authenticateWithMicroflow(ModelVersionedService service, OMElement header) throws WebserviceException
	{
		User user;

		try (SystemSession session = component.sessionManager().createSystemSession(component))
		{
			IContext context = session.createContext();

			try
			{
				context.startTransaction();
				Map<String, Object> args = buildMicroflowInput(context, service, header);

				// A result that is not an IDravivoObject throws ClassCastException here and ends
				// as a "Server" fault.
				IDravivoObject returnVar = (IDravivoObject) core.execute(context, service.getHeaderMicroflow(), false, args);
				// This also commits the user's reset counters inside the open transaction.
				user = resolveHeaderUser(context, returnVar);

				context.endTransaction();
				// Validate data from header microflow
				for (DataValidationInfo errorInfo : context.getDataValidationList())
				{
					logger.warn("Validation failed for object '" + errorInfo.guid() + "' after execution of microflow '" + service.getHeaderMicroflow() + "' : " + errorInfo.errorFields());
				}
				context.getDataValidationList().clear();

				return createUserContext(user);
			}
			catch (Throwable e)
			{
				context.rollbackTransAction();
				if (e instanceof Exception)
				{
					// retrieve the WebserviceException from the exception that microflow throws
					WebserviceException webserviceException = (WebserviceException) Exceptions.findException(e, WebserviceException.class);
					if (webserviceException != null)
					{
						throw webserviceException;
					}
				}

				throw new WebserviceException("Server", "Internal server error", e);
			}
		}
	}

	/**
	 * Unlike the username/password path, this path has no web-service-user flag, role or
	 * password-counter checks; null, inactive and blocked users all get the same generic
	 * "Authentication failed." fault.
	 */
	private User resolveHeaderUser(IContext context, IDravivoObject returnVar) throws WebserviceException
	{
		if (returnVar == null)
		{
			logger.error("No user returned by custom header microflow.");
			throw new WebserviceException("AuthenticationError", "Authentication failed.");
		}

		User user = new User(component, context, returnVar);
		if (!user.isActive())
		{
			logger.info("Login FAILED: user '" + user.getName() + "' is not active");
			throw new WebserviceException("AuthenticationError", "Authentication failed.");
		}
		if (user.isBlocked())
		{
			logger.info("Login FAILED: user '" + user.getName() + "' is blocked");
			throw new WebserviceException("AuthenticationError", "Authentication failed.");
		}

		try
		{
			prepareUserLogin(user);
		}
		catch (CoreException e)
		{
			throw new WebserviceException("Server", "Internal server error, please contact your provider for more information", e);
		}

		return user;
	}

	/**
	 * Only the first child element of the header is imported with the service's import mapping,
	 * and the result is bound to the first key the microflow's input-parameter map iterator
	 * yields. A header without child elements makes next() throw, which like any failure here
	 * becomes an "AuthenticationError" fault.
	 */
	private Map<String, Object> buildMicroflowInput(IContext context, ModelVersionedService service, OMElement header) throws WebserviceException
	{
		try
		{
			OMElement xmlInput = (OMElement) header.getChildElements().next();
			// toStringWithConsume serialises the element while consuming its part of the
			// underlying parse stream; the text is then re-encoded as UTF-8 for the importer.
			String xml = xmlInput.toStringWithConsume();
			ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
			XmlObjectImporter importer = new XmlObjectImporter(integration, component, context);

			IDravivoObject inputObject = (IDravivoObject) importer.importXml(is, service.getImportMapping(), null,
				true,
				-1, false);
			Map<String, ?> inputParameters = core.getInputParameters(service.getHeaderMicroflow());
			Map<String, Object> ret = Maps.newHashMap();
			ret.put(inputParameters.keySet().iterator().next(), inputObject);

			return ret;
		}
		catch (Exception e)
		{
			throw new WebserviceException("AuthenticationError", "Couldn't handle authentication header.", e);
		}
	}

}
