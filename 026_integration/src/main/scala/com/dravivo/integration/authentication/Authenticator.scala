package com.dravivo.integration.authentication

import com.dravivo.basis.util.license.LicenseRuntimeException
import com.dravivo.core.CoreRuntimeException
import com.dravivo.integration.http.HttpMicroflowParameterBundle
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.{
  ModelRestAuthenticationType,
  ModelRestOperationParameter,
  ModelPublishedRestServiceOperation
}
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.ISession
import com.dravivo.systemwideinterfaces.core.AuthenticationRuntimeException
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.util.Exceptions

/**
 * Resolves a request to a result by trying each authenticator extractor in turn. By default only
 * BASIC is allowed, there is no active session and there is no authentication microflow.
 */
class Authenticator(integration: InternalIntegration,
                    logger: ILogNode,
                    authenticationTypes: List[ModelRestAuthenticationType] = List(ModelRestAuthenticationType.BASIC),
                    activeSession: () => Option[ISession] = () => None,
                    authMicroflowAndParameters: Option[(String, String => Option[ModelRestOperationParameter])] = None) {
  def authenticate(request: IMxRuntimeRequest,
                   operation: Option[ModelPublishedRestServiceOperation] = None): AuthenticationResult = {
    try {
      val parameters = new AuthenticationParameters(
                        request = request,
                        authenticationTypes = authenticationTypes,
                        activeSession = activeSession,
                        authMicroflowAndParams = authMicroflowAndParameters,
                        integration = integration,
                        logger = logger)

      // Case order is the precedence: microflow, then basic, then active session, then guest. The
      // first extractor that matches wins, and a request no extractor accepts gets Unauthorized.
      parameters match {
        case MicroflowAuthenticator(createSession, parameterBundle) =>
          resolveMicroflowAuthenticator(createSession, parameterBundle)
        case BasicAuthenticator(createSession)       => Authorized(createSession(), Some(ModelRestAuthenticationType.BASIC))
        case ActiveSessionAuthenticator(createSession) =>
          Authorized(createSession(), Some(ModelRestAuthenticationType.SESSION))
        case GuestAuthenticator(createSession)       => Authorized(createSession(), None)
        case _                                       => createUnauthorized()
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

  /**
   * A session means the microflow accepted the user, and its HTTP bundle is kept with the result.
   * Without a session, the microflow's HttpResponse object becomes the failure response. Having
   * neither is an invalid state and throws, which authenticate turns into Error.
   */
  private def resolveMicroflowAuthenticator(createSession: Option[() => ISession],
                                            httpResponse: HttpMicroflowParameterBundle): Product with Serializable with AuthenticationResult = {
    (createSession, httpResponse) match {
      case (Some(session), response) =>
        Authorized(session(), authenticationType = Some(ModelRestAuthenticationType.MICROFLOW), httpResponse = Some(response))
      case (None, HttpMicroflowParameterBundle(_, Some(response), _, _)) =>
        AuthenticationFailed(response)
      case _ =>
        throw new DravivoRuntimeException("Authentication microflow can only fail when there is a non-200 response")
    }
  }

  private def createUnauthorized() = {
    val responseMessage = "You are not authorized to access this resource"
    logger.debug("Login failed: " + responseMessage)
    Unauthorized(responseMessage)
  }
}
