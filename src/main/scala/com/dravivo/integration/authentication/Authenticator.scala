package com.dravivo.integration.authentication

import com.dravivo.basis.action.Context
import com.dravivo.basis.session.Session
import com.dravivo.basis.util.license.LicenseRuntimeException
import com.dravivo.core.CoreRuntimeException
import com.dravivo.integration.http.HttpMicroflowParameterBundle
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelRestAuthenticationType
import com.dravivo.integration.model.rest.ModelRestAuthenticationType.{BASIC, GUEST, MICROFLOW, SESSION}
import com.dravivo.integration.rest.publish.RestMicroflowDefinition
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.model.security.ModelSecurityLevel
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{AuthenticationRuntimeException, ISession}
import com.dravivo.util.Exceptions

/**
 * Resolves a request to a result by trying the service's authentication types in turn: the
 * authentication microflow (run in a system context that onContextCreated is given), then basic
 * (when the request carries basic credentials), then the caller's active session, then a guest
 * session. The roles (allowedUserRoles) are checked by the caller, on the session it gets.
 */
class Authenticator(integration: InternalIntegration,
                    logger: ILogNode,
                    onContextCreated: Context => Unit,
                    allowedUserRoles: IndexedSeq[String],
                    authenticationTypes: IndexedSeq[ModelRestAuthenticationType],
                    activeSession: () => Option[Session],
                    authMicroflow: Option[RestMicroflowDefinition]) {

  def authenticate(request: IMxRuntimeRequest): AuthenticationResult = {
    try {
      val parameters = AuthenticationParameters(request, authenticationTypes, activeSession, authMicroflow,
        integration, logger, onContextCreated)

      // Case order is the precedence: microflow, then basic, then active session, then guest. The
      // first that matches wins, and a request none accepts gets Unauthorized.
      parameters match {
        case MicroflowAuthenticator(createSession, parameterBundle) =>
          resolveMicroflowAuthenticator(createSession, parameterBundle)
        case _ =>
          basic(request)
            .orElse(ActiveSessionAuthenticator.unapply(parameters).map(createSession => Authorized(SESSION, createSession())))
            .orElse(guest(request))
            .getOrElse(createUnauthorized())
      }
    } catch {
      // The nested cause decides the result: an authentication failure anywhere in the chain gives
      // Unauthorized, a license failure gives NeedPayment, and anything else gives Error.
      // findException returns null when no such cause is present.
      case mre: CoreRuntimeException =>
        logger.warn(mre.getMessage, mre)
        if (Exceptions.findException(mre, classOf[AuthenticationRuntimeException]) != null)
          Unauthorized("Provided username-password combination is invalid.")
        else if (Exceptions.findException(mre, classOf[LicenseRuntimeException]) != null)
          NeedPayment("Authentication failed.")
        else
          Error("Authentication failed.")
      // Every other exception is logged and reported only as a generic Error, so no detail reaches
      // the client.
      case e: Exception =>
        logger.warn("Login failed: " + e.getMessage, e)
        Error("Authentication failed.")
    }
  }

  private def basic(request: IMxRuntimeRequest): Option[AuthenticationResult] =
    if (authenticationTypes.contains(BASIC)) new BasicAuthenticator(integration).authenticate(request)
    else None

  /**
   * A session means the microflow accepted the user, and its HTTP bundle is kept with the result.
   * Without a session, the microflow's HttpResponse becomes the failure response. Having neither
   * is an invalid state and throws, which authenticate turns into Error.
   */
  private def resolveMicroflowAuthenticator(createSession: Option[() => ISession],
                                            parameterBundle: HttpMicroflowParameterBundle): AuthenticationResult =
    (createSession, parameterBundle) match {
      case (Some(session), bundle) => Authorized(MICROFLOW, session(), Some(bundle))
      case (None, HttpMicroflowParameterBundle(_, Some(response), _, _, _)) => AuthenticationFailed(response.response)
      case _ => throw new DravivoRuntimeException("Authentication microflow can only fail when there is a non-200 response")
    }

  /**
   * Guest login must be enabled and the service must allow guests. With security level
   * CHECKNOTHING every request becomes a guest; otherwise only requests for a REST handler do.
   */
  private def guest(request: IMxRuntimeRequest): Option[AuthenticationResult] =
    if (!authenticationTypes.contains(GUEST) || !integration.configuration.getEnableGuestLogin)
      None
    else if (integration.projectStore.getSecurity.securityLevel == ModelSecurityLevel.CHECKNOTHING ||
      integration.model.restServiceHandlerNames.exists(_.handles(request)))
      Some(Authorized(GUEST, createGuestSession()))
    else
      None

  private def createGuestSession(): ISession = {
    val guestSession = integration.core.initializeGuestSession
    logger.debug("Anonymous user '" + guestSession.getUserName + "' created (Number of concurrent sessions: " + integration.core.getNumberConcurrentSessions + ").")
    guestSession
  }

  private def createUnauthorized() = {
    val responseMessage = "You are not authorized to access this resource"
    logger.debug("Login failed: " + responseMessage)
    Unauthorized(responseMessage)
  }
}
