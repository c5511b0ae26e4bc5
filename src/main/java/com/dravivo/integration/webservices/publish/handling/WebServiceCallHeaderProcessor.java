/*
 * Authenticates an incoming web service call from its SOAP header and returns the context the call
 * should run under. authenticate chooses a path from the service's header authentication setting.
 * NONE gives a system context, USERNAMEPASSWORD checks the header credentials against a stored
 * user, and any other value runs the service's header microflow on an object imported from the
 * header. Both credential paths look up and update the user inside a short-lived system session,
 * then build a separate user session in prepareContext. Every failure surfaces as a
 * WebserviceException whose first argument is "Client" or "Server".
 */
package com.dravivo.integration.webservices.publish.handling;

import com.google.common.collect.Maps;
import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.session.SessionFactory$;
import com.dravivo.basis.session.SystemSession;
import com.dravivo.basis.session.User;
import com.dravivo.core.CoreException;
import com.dravivo.core.ICore;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.integration.IntegrationConstants;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.internal.InternalIntegration;
import com.dravivo.integration.model.importmappings.ModelImportMapping;
import com.dravivo.integration.model.webservices.ModelHeaderAuthentication;
import com.dravivo.integration.model.webservices.ModelVersionedService;
import com.dravivo.integration.util.IteratorUtil;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.util.Exceptions;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

import scala.Option;

public class WebServiceCallHeaderProcessor
{
	private final LocalComponent component;
	private final ICore core;
	private final ILogNode logger;
	private final InternalIntegration integration;

	public WebServiceCallHeaderProcessor(InternalIntegration integration)
	{
		this.integration = integration;
		this.component = integration.component();
		this.core = component.core();
		// Every login outcome, success or failure, is written to the web services log node.
		this.logger = core.getLogger(IntegrationConstants.WebServicesLogNodeName());
	}

	// //////////////////////////////////////////////////////////////////////////
	// /////// AUTHENTICATION //////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////

	public IContext authenticate(ModelVersionedService service, OMElement header) throws WebserviceException
	{
		// The header is not read at all in this mode, so a null header is accepted here.
		if (service.getHeaderAuthentication() == ModelHeaderAuthentication.NONE)
		{
			return core.createSystemContext();
		}

		// password & username or custom
		if (header == null)
		{
			// A missing header is reported with the "Server" code, while credential problems
			// further down use "Client".
			throw new WebserviceException("Server", "Could not authenticate user, no header provided", null);
		}

		IContext result;
		if (service.getHeaderAuthentication() == ModelHeaderAuthentication.USERNAMEPASSWORD)
		{
			result = authenticateUserNamePasswordHeader(header);
		}
		else
		{
			result = authenticateCustomHeader(service, header);
		}

		// Only the username/password path returns null, when any user check fails; the caller sees
		// a generic "Login failed" and the specific reason appears only in the log.
		if (result == null)
		{
			throw new WebserviceException("Client", "Login failed");
		}
		else
		{
			return result;
		}
	}

	private IContext authenticateUserNamePasswordHeader(OMElement header) throws WebserviceException
	{
		IContext session = null;
		Iterator<?> i = header.getChildElements();
		// Only the first child of the header is read as the auth token; an empty header yields a
		// Client fault.
		if (!i.hasNext())
		{
			throw new WebserviceException("Client", "No username and password found in the request header", null);
		}
		OMElement authToken = (OMElement) i.next();
		// The QNames carry only a local part, so the username and password children are matched
		// without a namespace.
		OMElement usernameElement = authToken.getFirstChildWithName(new QName("username"));
		OMElement passwordElement = authToken.getFirstChildWithName(new QName("password"));

		// Each missing-element combination gets its own message: neither element present, only the
		// username missing, or only the password missing.
		if (usernameElement == null || passwordElement == null)
		{
			if (usernameElement == null && passwordElement == null)
			{
				throw new WebserviceException("Client", "No username and password found in the request header", null);
			}
			else if (usernameElement == null)
			{
				throw new WebserviceException("Client", "No username found in the request header", null);
			}
			else
			{
				throw new WebserviceException("Client", "No password found in the request header.", null);
			}
		}

		String username = usernameElement.getText();
		String password = passwordElement.getText();

		// The system session is only used to load and update the user and is closed when this
		// block ends; the user session for the call is created separately in prepareContext.
		try (SystemSession systemSession = SessionFactory$.MODULE$.createSystemSession(component))
		{
			Context context = systemSession.createContext();
			User user = new User(component, context, username);
			// Checks run in this order and the first one that fails only logs and leaves session
			// null. An unknown, non-webservice, inactive or blocked user never reaches the
			// password check.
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
				// In development mode wrong passwords are logged but not counted, so users are
				// never blocked there.
				if (!core.isInDevelopment())
				{
					// Example: a user with 2 stored failures gets 3 and is blocked. If the cluster
					// manager interval is 300000 ms, the integer division reports about 5 minutes.
					int nFailedLogin = user.getFailedLogins() + 1;
					user.setFailedLogins(nFailedLogin);
					if (nFailedLogin >= 3)
					{
						user.setBlocked(true);
						logger.info(
								"Login FAILED: invalid password for user '"
								+ username
								+ "', user failed to login for the third time and therefore is blocked now for approximately "
								+ core.getConfiguration().getClusterManagerActionInterval() / 60000
								+ " minutes");
					}
					else
					{
						logger.info("Login FAILED: invalid password for user '" + username + "' ("
								+ nFailedLogin + " failed " + ((nFailedLogin == 1) ? "login)" : "logins)"));
					}
					// Persists the new failure count, and the blocked flag when it was set.
					user.commit();
				}
				else
				{
					logger.info("Login FAILED: invalid password for user '"
							+ username + "'");
				}
			}
			else if (user.getUserRoleNames().isEmpty())
			{
				// The role check comes after the password check, so a correct password without
				// roles fails without touching the failure counter.
				logger.info("Login FAILED: user '" + username + "' does not have any userroles");
			}
			else
			{
				// The user is updated and committed before the user session is created, so the
				// failure count is already reset when the call runs.
				updateUser(user);
				session = prepareContext(user);
			}
		}
		catch (CoreException e)
		{
			throw new WebserviceException(
					"Server",
					"Internal server error, please contact your provider for more information",
					e);
		}

		return session;
	}

	private IContext prepareContext(User user)
	{
		// A new user session is created on every successful login. The debug line includes the
		// core's concurrent session count after this creation.
		IContext context = SessionFactory$.MODULE$.createUserSession(component, user).createContext();

		logger.debug("Login OK: user '" + user.getName() +
				"' (Number of concurrent sessions: "
				+ core.getNumberConcurrentSessions() + ").");
		return context;
	}

	private void updateUser(User user) throws CoreException
	{
		user.fixLanguage();
		// The counter is only written when it is nonzero, but the commit below always runs.
		if (user.getFailedLogins() != 0)
		{
			user.setFailedLogins(0);
		}
		// Last-login tracking for web service users is switched on or off by configuration.
		if (core.getConfiguration().shouldTrackWebServiceUserLastLogin())
		{
			user.updateLastLogin();
		}
		user.commit();
	}

	private IContext authenticateCustomHeader(ModelVersionedService service, OMElement header)
			throws WebserviceException
	{
		try (SystemSession ss = SessionFactory$.MODULE$.createSystemSession(component))
		{
			IContext context = ss.createContext();

			try
			{
				// The header microflow, the import and the user update all run in this one
				// transaction, which the catch below rolls back on any failure.
				context.startTransaction();

				Map<String, Object> inputParameters = processInputParameters(context, service, header);
				IDravivoObject output = (IDravivoObject) core.execute(context, service.getHeaderMicroflow(), false,
						inputParameters);
				User user = validateCustomHeaderUser(context, output);

				context.endTransaction();

				// Validation problems left in the context are only logged as warnings and do not
				// fail the login; the list is cleared afterwards.
				for (DataValidationInfo dvi : (Collection<DataValidationInfo>) (Collection) context.getDataValidationList())
				{
					logger.warn("Validation failed for object '" + dvi.guid()
							+ "' after execution of microflow '" + service.getHeaderMicroflow() + "' : "
							+ dvi.errorFields());
				}
				context.getDataValidationList().clear();

				return prepareContext(user);
			}
			catch (Throwable e)
			{
				// Any Throwable rolls back the transaction. For an Exception, a
				// WebserviceException found by Exceptions.findException is rethrown unchanged;
				// everything else, Errors included, becomes a generic "Server" fault.
				context.rollbackTransAction();
				if (e instanceof Exception)
				{
					WebserviceException we = (WebserviceException) Exceptions.findException(e, WebserviceException.class);
					if (we != null)
					{
						throw we;
					}
				}
				throw new WebserviceException("Server", "Internal server error", e);
			}
		}
	}

	/**
	 * Only the active and blocked flags are checked here. Unlike the username/password path, there
	 * is no webservice-user, role or password check.
	 */
	private User validateCustomHeaderUser(IContext context, IDravivoObject object) throws WebserviceException
	{
		if (object == null)
		{
			logger.error("No user returned by custom header microflow.");
			throw new WebserviceException("Client", "Authentication failed.", null);
		}
		else
		{
			// The object returned by the microflow is wrapped as a User within the same
			// transaction context.
			User user = new User(component, context, object);

			if (!user.isActive())
			{
				logger.info("Login FAILED: user '" + user.getName() + "' is not active");
				throw new WebserviceException("Client", "Authentication failed.", null);
			}

			if (user.isBlocked())
			{
				logger.info("Login FAILED: user '" + user.getName() + "' is blocked");
				throw new WebserviceException("Client", "Authentication failed.", null);
			}

			try
			{
				updateUser(user);
			}
			catch (CoreException e)
			{
				throw new WebserviceException(
						"Server",
						"Internal server error, please contact your provider for more information",
						e);
			}

			return user;
		}
	}

	/**
	 * Builds the header microflow's single argument by importing the header's first child element
	 * through the service's header import mapping.
	 */
	private Map<String, Object> processInputParameters(IContext context, ModelVersionedService service,
			OMElement header) throws WebserviceException
	{
		try
		{
			// create empty input map
			Map<String, Object> inputParameters = Maps.newHashMap();
			Iterator<OMElement> it = IteratorUtil.ofType(OMElement.class, header.getChildElements());
			OMElement el = it.next();

			// first child element should be input parameter element
			String xml = el.toStringWithConsume();
			InputStream stream;

			// The serialized element is re-encoded as UTF-8 bytes so the import can read it as a
			// stream.
			stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));

			String mappingName = service.getHeaderImportMapping();
			ModelImportMapping importMapping = integration.getImportMapping(mappingName);

			if (importMapping == null)
			{
				// This runtime exception is caught below and reported as a "Client" fault, like
				// every other failure in this method.
				throw new DravivoRuntimeException("No mapping found with name: " + mappingName);
			}

			// The import must yield an object for the microflow to receive a value; with none, null
			// is passed as the parameter.
			Object output = integration.importXmlStream(context, stream, mappingName, null, true, -1, false, false);
			// Anything the import returns that is not an IDravivoObject, including null, becomes a
			// null argument.
			IDravivoObject inputObject = output instanceof IDravivoObject ? (IDravivoObject) output : null;

			Map<String, IDataType> params = core.getInputParameters(service.getHeaderMicroflow());
			// Only the first name yielded by the parameter map's key iteration receives the
			// imported object; any other parameters are left out of the map.
			String key = params.keySet().iterator().next();
			inputParameters.put(key, inputObject);

			return inputParameters;
		}
		catch (Exception e)
		{
			// Import and serialization errors are all reported as a "Client" fault with the cause
			// attached.
			throw new WebserviceException("Client", "Couldn't handle authentication header.", e);
		}
	}
}
