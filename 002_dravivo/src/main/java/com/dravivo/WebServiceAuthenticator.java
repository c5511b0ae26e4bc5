/*
 * Turns the SOAP header of a published web-service call into a session context, according to the
 * header authentication mode of the called service. With no authentication a system context is
 * returned. With username and password, the credentials are read from the header and checked
 * against the stored user. In any other mode, the header is imported as an object and passed to
 * the service's header microflow, which must return the user. Both login paths check that the user
 * is active and not blocked, reset the failed-login count and open a new user session, and
 * failures surface as WebserviceExceptions whose fault code separates client, server and
 * authentication errors.
 */
package com.dravivo;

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

public class WebServiceAuthenticator {

	private final LocalComponent component;
	private final ICore core;
	private final Integration integration;
	/**
	 * Logs to the web-services log node; rejected logins are logged at info level and successful
	 * ones at debug.
	 */
	private final ILogNode logger;

	public WebServiceAuthenticator(final Integration integration, final LocalComponent component) {
		this.integration = integration;
		this.component = component;
		this.core = component.core();
		this.logger = core.getLogger(IntegrationConstants.WebServicesLogNodeName());
	}

	public IContext authenticate(final ModelVersionedService service, final OMElement header) throws WebserviceException {

		// NONE skips every header check, including the null header test below, and runs the call
		// as the system.
		if (service.getHeaderAuthentication() == ModelHeaderAuthentication.NONE) {
			return component.createSystemContext();
		}
		if (header == null) {
			throw new WebserviceException("AuthenticationError", "Could not authenticate user, no header provided");
		}

		IContext context = null;

		// Any mode other than NONE and USERNAMEPASSWORD is handled by the header microflow.
		if (service.getHeaderAuthentication() == ModelHeaderAuthentication.USERNAMEPASSWORD) {
			context = authenticateUsernamePassword(header);
		} else {
			context = authenticateWithMicroflow(service, header);
		}

		// The username path returns null instead of throwing for a rejected login, so all such
		// cases reach this one generic message.
		if (context == null) {
			throw new WebserviceException("AuthenticationError", "Login failed");
		}

		return context;
	}

	private IContext authenticateUsernamePassword(final OMElement header) throws WebserviceException {
		// Find Usernamepassword credentials in the XML element

		final OMElement authHeader = header.getFirstElement();
		// The credentials are looked for inside the first child element of the header, which must
		// hold username and password children.
		if (authHeader == null) {
			throw new WebserviceException("Client", "No username and password found in the request header");
		}
		final OMElement usernameElm = authHeader.getFirstChildWithName(new QName("username"));
		final OMElement passwordElm = authHeader.getFirstChildWithName(new QName("password"));

		// Missing elements are told apart so the client fault says which one is absent.
		if (usernameElm == null && passwordElm == null) {
			throw new WebserviceException("Client", "No username and password found in the request header");
		}

		if (usernameElm == null) {
			throw new WebserviceException("Client", "No username found in the request header");
		}

		if (passwordElm == null) {
			throw new WebserviceException("Client", "No password found in the request header.");
		}

		final String username = usernameElm.getText();
		final String password = passwordElm.getText();

		// A system session is used to load and update the user record; it is closed when the block
		// exits, after the user session has been created.
		try (final SystemSession sudoSession = SessionFactory$.MODULE$.createSystemSession(component)) {
			final IContext userContext = sudoSession.createContext();
			final User usr = new User(component, userContext, username);

			// The checks run in this order, so the password is only checked for an existing,
			// active, unblocked web-service user, and a blocked user's failed-login count does not
			// grow further.
			if (usr.getDravivoObject() == null) { // username does not exist
				logger.info("Login FAILED: unknown user '" + username + "'");
			} else if (!usr.isWebserviceUser()) { // user is not a webservice user
				logger.info("Login FAILED: webservice login attempt for normal user '" + username + "'");
			} else if (!usr.isActive()) { // user is inactive
				logger.info("Login FAILED: user '" + username + "' is not active");
			} else if (usr.isBlocked()) { // user is blocked due to failed logins
				logger.info("Login FAILED: user '" + username + "' is blocked");
			} else if (!core.authenticate(userContext, usr, password)) { // password is incorrect
				// Failed attempts are counted only outside development mode; example: a stored
				// count of 2 becomes 3, which reaches the limit and blocks the user.
				if (!core.isInDevelopment()) { // do we count invalid login
					// attempts?
					final int failedLogins = usr.getFailedLogins() + 1;
					usr.setFailedLogins(failedLogins);

					// Block user when the number of failed logins reaches 3
					if (failedLogins >= 3) {
						usr.setBlocked(true);
						// The blocking time shown is the cluster manager action interval in
						// milliseconds divided by 60000, in whole minutes; 600000 gives 10 and
						// 90000 gives 1.
						logger.info("Login FAILED: invalid password for user '" + username + "', " + "user failed to login for the third time and therefore is blocked now for approximately "
								+ (this.core.getConfiguration().getClusterManagerActionInterval() / (1000 * 60)) + " minutes");
					} else {
						logger.info("Login FAILED: invalid password for user '" + username + "' (" + failedLogins + " failed " + (failedLogins == 1 ? "login)" : "logins)"));
					}
					// The new count and blocked flag are committed before the method falls through
					// to return null.
					usr.commit();
				} else {
					logger.info("Login FAILED: invalid password for user '" + username + "'");
				}
			} else if (usr.getUserRoleNames().isEmpty()) { // user does not have
				// any userroles
				logger.info("Login FAILED: user '" + username + "' does not have any userroles");
			} else {
				// Reset failed login counter and update last login on
				// user-object
				updateUserOnLogin(usr);
				// The caller gets a context from a separate user session, not from the system
				// session above.
				return createUserContext(usr);
			}
		} catch (final com.dravivo.core.CoreException e) {
			throw new WebserviceException("Server", "Internal server error, please contact your provider for more information", e);
		}
		// Reached for every rejected login that is only logged; authenticate turns this null into
		// a login failure.
		return null;
	}

	private IContext createUserContext(final User usr) {
		final IContext ctx = SessionFactory$.MODULE$.createUserSession(component, usr).createContext();

		logger.debug("Login OK: user '" + usr.getName() + "' (Number of concurrent users: " + core.getNumberConcurrentSessions() + ").");

		return ctx;
	}

	private void updateUserOnLogin(final User usr) throws CoreException {
		usr.fixLanguage();
		// The count is only changed when non-zero, but the user is committed in every case.
		if (usr.getFailedLogins() != 0) {
			usr.setFailedLogins(0);
		}
		if (core.getConfiguration().shouldTrackWebServiceUserLastLogin()) {
			usr.updateLastLogin();
		}
		usr.commit();
	}

	private IContext authenticateWithMicroflow(final ModelVersionedService service, final OMElement header) throws WebserviceException {

		// The header microflow runs as the system inside one transaction that is rolled back on
		// any failure.
		try (final SystemSession sudoSession = SessionFactory$.MODULE$.createSystemSession(component)) {
			// Login as administrator
			final IContext ctx = sudoSession.createContext();
			try {
				ctx.startTransaction();
				final Map<String, Object> paramMap = buildMicroflowParameters(ctx, service, header);

				// The imported header object is the microflow's argument, and its result must be
				// the user object; a null result becomes an authentication error in
				// userFromMicroflow.
				final IDravivoObject iUser = (IDravivoObject) core.execute(ctx, service.getHeaderMicroflow(), false, paramMap);
				final User user = userFromMicroflow(ctx, iUser);

				// Validation failures left by the microflow are only logged as warnings after the
				// transaction ends; they do not stop the login, and the list is emptied
				// afterwards.
				ctx.endTransaction();

				@SuppressWarnings("unchecked")
				Collection<DataValidationInfo> dataValidationList = ctx.getDataValidationList();
				for (DataValidationInfo dvi : dataValidationList) {
					logger.warn("Validation failed for object '" + dvi.guid() + "' after execution of microflow '" + service.getHeaderMicroflow() + "' : " + dvi.errorFields());
				}

				ctx.getDataValidationList().clear();

				return createUserContext(user);

			} catch (final Throwable t) {
				// Rollback undoes the microflow's changes and the failed-login reset; a
				// WebserviceException found for t is rethrown as is so it keeps its fault code,
				// and anything else becomes a Server fault.
				ctx.rollbackTransAction();

				if (t instanceof Exception) {
					final WebserviceException ws = (WebserviceException) Exceptions.findException(t, WebserviceException.class);
					if (ws != null) {
						throw ws;
					}
				}
				throw new WebserviceException("Server", "Internal server error", t);
			}
		}
	}

	private User userFromMicroflow(final IContext context, final IDravivoObject iUser) throws WebserviceException {

		// Every rejection here gives the client the same message; only the log holds the reason.
		if (iUser == null) {
			logger.error("No user returned by custom header microflow.");
			throw new WebserviceException("AuthenticationError", "Authentication failed.");
		}
		final User user = new User(component, context, iUser);

		// Check if user is active
		if (!user.isActive()) {
			logger.info("Login FAILED: user '" + user.getName() + "' is not active");
			throw new WebserviceException("AuthenticationError", "Authentication failed.");
		}
		// Check if user is blocked
		if (user.isBlocked()) {
			logger.info("Login FAILED: user '" + user.getName() + "' is blocked");
			throw new WebserviceException("AuthenticationError", "Authentication failed.");
		}

		try {
			updateUserOnLogin(user);
		} catch (final com.dravivo.core.CoreException e) {
			throw new WebserviceException("Server", "Internal server error, please contact your provider for more information", e);
		}

		return user;
	}

	private Map<String, Object> buildMicroflowParameters(final IContext ctx, final ModelVersionedService service, final OMElement header) throws WebserviceException {

		try {

			// Only the first child element of the header is serialized and re-imported with the
			// service's import mapping; an empty header makes next() throw, which the catch below
			// reports as an authentication error.
			final String soapheader = ((OMElement) header.getChildElements().next()).toStringWithConsume();
			final ByteArrayInputStream str = new ByteArrayInputStream(soapheader.getBytes(StandardCharsets.UTF_8));
			final XmlObjectImporter objectImporter = new XmlObjectImporter(integration, component, ctx);
			final IDravivoObject iObject = (IDravivoObject) objectImporter.importObject(str, service
					.getImportMapping(), null, true, -1, false);

			// Grab parameters from microflow
			final Map<String, IDataType> params = core.getInputParameters(service.getHeaderMicroflow());

			// Put the header (from the XML) in the first parameter.
			final Map<String, Object> paramMap = Maps.newHashMap();
			// The imported object goes to whichever parameter name the map's iterator yields
			// first; a microflow without parameters makes next() throw and ends in the
			// authentication error below.
			paramMap.put(params.keySet().iterator().next(), iObject);

			return paramMap;
		} catch (final Exception e) {
			throw new WebserviceException("AuthenticationError", "Couldn't handle authentication header.", e);
		}
	}
}
