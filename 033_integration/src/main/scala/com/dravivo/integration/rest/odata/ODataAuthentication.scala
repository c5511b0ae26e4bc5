/*
 * Decides which session an OData request runs under, or which HTTP error it fails with. With no
 * authentication types configured it returns a system session. Otherwise it builds an
 * Authenticator from the service's allowed roles and authentication types, and maps each outcome
 * to a session wrapper or to a Failure holding an error response. On success, it first copies any
 * headers from a microflow response onto the outgoing response, then checks the user's roles.
 */
package com.dravivo.integration.rest.odata

import collection.JavaConverters._
import com.dravivo.integration.authentication.{AuthenticationFailed, Authenticator, Authorized, Error, NeedPayment, Unauthorized, UserRoles}
import com.dravivo.integration.http.HttpMicroflowParameterBundle
import com.dravivo.integration.model.session.{AutoLogoutSession, ILogoutSession, NoLogoutSession, SystemSession}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelRestAuthenticationType
import com.dravivo.integration.requesthandlers.SetRequestResponse
import com.dravivo.integration.service._
import com.dravivo.integration.model.rest.ModelPublishedODataService
import com.dravivo.integration.service.rest.RestMicroflowDefinition
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.systemwideinterfaces.core.ISession

import scala.util.{Failure, Success, Try}

object ODataAuthentication {

  def apply(integration: InternalIntegration,
            logger: ILogNode,
            service: ModelPublishedODataService,
            request: IMxRuntimeRequest,
            response: IMxRuntimeResponse,
            activeSession: () => Option[ISession] = () => None): Try[ILogoutSession] = {

    // An empty list of authentication types means the service needs no login, so the request runs
    // as a system session and no Authenticator is built.
    service.getAuthenticationTypes.isEmpty match {
      case true => Success(new SystemSession(integration.core))
      case false =>
        val basicAuthenticator = new Authenticator(
          integration,
          logger,
          SetRequestResponse(request, response, _),
          service.getAllowedUserRoles.asScala.toList,
          service.getAuthenticationTypes.asScala.toList,
          activeSession,
          RestMicroflowDefinition(service, integration))

        basicAuthenticator.authenticate(request) match {
          // SESSION-type logins are wrapped in NoLogoutSession, while every other type gets an
          // AutoLogoutSession, so this case must stay ahead of the general Authorized case below.
          case Authorized(session, maybeBundle, Some(ModelRestAuthenticationType.SESSION)) =>
            propagateHeaders(maybeBundle, response)
            validateUserRoles(session, service, integration, logger) map NoLogoutSession
          case Authorized(session, maybeBundle, _) =>
            propagateHeaders(maybeBundle, response)
            validateUserRoles(session, service, integration, logger) map (AutoLogoutSession(_, integration.core))
          // A failed authentication is reported as a missing resource naming the request path, not
          // as a 401.
          case AuthenticationFailed() => Failure(ResourceNotFoundResponse(s"Resource not found for '${request.getResourcePath}'."))
          case Unauthorized(message) => Failure(UnauthorizedResponse(message))
          case NeedPayment(message) => Failure(NeedPaymentResponse(message))
          case Error(message) => Failure(InternalServerErrorResponse(message))
        }
    }
  }

  /**
   * A user without an allowed role gets a warning in the log and a ServiceNotFoundResponse for the
   * service path, so the service looks absent rather than forbidden.
   */
  private def validateUserRoles(session: ISession, service: ModelPublishedODataService, integration: InternalIntegration, logger: ILogNode): Try[ISession] = {
    val isAllowed = new UserRoles(integration, service.getAllowedUserRoles.asScala).isCurrentUserAllowed(session)
    isAllowed match {
      case false =>
        logger.warn(s"User '${session.getUserName}' tried accessing service '${service.getPath}' but has no user roles for this service.")
        Failure(ServiceNotFoundResponse(service.getPath))
      case true => Success(session)
    }
  }

  /**
   * Headers are only copied when there is both a bundle and an httpResponse inside it; otherwise
   * the response is left untouched. addHeader adds each pair to what the response already has.
   */
  private def propagateHeaders(maybeBundle: Option[HttpMicroflowParameterBundle], response: IMxRuntimeResponse) = {
    maybeBundle.flatMap(_.httpResponse) match {
      case Some(res) => res.headers foreach { case(name, value) => response.addHeader(name, value) }
      case None => Unit
    }
  }

}
