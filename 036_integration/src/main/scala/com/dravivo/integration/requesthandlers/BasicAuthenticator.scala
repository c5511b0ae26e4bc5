/*
 * Turns the Authorization header of a runtime request into a triple of status code, message and
 * session. authenticate decodes Basic credentials through getAuthInfo and logs in with them.
 * Without credentials, it falls back to a guest session when guest login is enabled and either the
 * project checks no security or acceptAnonymousRequest allows the request path. In every other
 * case it answers 401. Core exceptions are mapped to 401, 402 or 500 by the cause they wrap, and
 * other exceptions become 500.
 */
package com.dravivo.integration.requesthandlers

import com.dravivo.basis.util.license.LicenseRuntimeException
import com.dravivo.core.CoreRuntimeException
import com.dravivo.http.constants.HttpConstants.{BASIC_AUTHENTICATION, HEADER_AUTHORIZATION}
import com.dravivo.integration.IntegrationConstants.{OdataHandler, RestHandler}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.rest.RequestUtil
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.model.security.ModelSecurityLevel.CHECKNOTHING
import com.dravivo.systemwideinterfaces.core.AuthenticationRuntimeException
import com.dravivo.systemwideinterfaces.core.ISession
import com.dravivo.util.Exceptions
import org.apache.commons.codec.binary.Base64

class BasicAuthenticator(integration: InternalIntegration, logger: ILogNode) {

  /**
   * Returns (null, null) when the header is absent or not Basic, so callers must test both parts
   * for null instead of matching on an Option.
   */
  private def getAuthInfo(request: IMxRuntimeRequest): (String, String) = {
    val authHeader = request.getHeader(HEADER_AUTHORIZATION)

    if (authHeader != null && authHeader.startsWith(BASIC_AUTHENTICATION)) {
      // Strips the scheme prefix and surrounding spaces before Base64 decoding, and the decoded
      // UTF-8 text is split on ':' by splitTakeLast2.
      val base64EncodedBytes: Array[Byte] = authHeader.substring(BASIC_AUTHENTICATION.length).trim.getBytes("UTF-8")
      val base64DecodedBytes: Array[Byte] = Base64.decodeBase64(base64EncodedBytes)
      val base64 = new String(base64DecodedBytes, "UTF-8")

      base64.splitTakeLast2(":")
    } else {
      null -> null
    }
  }

  /**
   * The status travels with a message that is null on success and a session that is null on any
   * failure.
   */
  def authenticate(request: IMxRuntimeRequest): (Int, String, ISession) = {
    try {
      getAuthInfo(request) match {
        case (username, password) if username != null && password != null => createRegularSession(username, password, request)
        case _ if integration.configuration.getEnableGuestLogin =>
          if (integration.projectStore.getSecurity.getSecurityLevel == CHECKNOTHING) createGuestSession()
          else if (acceptAnonymousRequest(request)) createGuestSession()
          else createUnauthorized()
        case _ => createUnauthorized()
      }
    } catch {
      // This case must precede the generic Exception case, and the wrapped cause chain picks the
      // status: an AuthenticationRuntimeException inside gives 401, not 500.
      case e: CoreRuntimeException =>
        logger.warn(e.getMessage, e)

        if (Exceptions.findException(e, classOf[AuthenticationRuntimeException]) != null)
          (401, "Provided username-password combination is invalid.", null)
        else if (Exceptions.findException(e, classOf[LicenseRuntimeException]) != null)
          (402, "Authentication failed.", null)
        else
          (500, "Authentication failed.", null)

      case e: Exception =>
        logger.warn("Login failed: " + e.getMessage, e)
        (500, "Authentication failed.", null)
    }
  }

  private def createUnauthorized(): (Int, String, ISession) = {
    val responseMessage = "No basic authentication in header."
    logger.warn(s"Login failed: $responseMessage")
    (401, responseMessage, null)
  }

  private def createGuestSession(): (Int, String, ISession) = {
    val guestSession = integration.core.initializeGuestSession()
    logger.debug(s"Anonymous user '${guestSession.getUserName}' created (Number of concurrent sessions: ${integration.core.getNumberConcurrentSessions}).")
    (200, null, guestSession)
  }

  private def createRegularSession(username: String, password: String, request: IMxRuntimeRequest): (Int, String, ISession) = {
    val regularSession = integration.core.login(username, password, request)
    logger.debug(s"Login OK: User '$username' (Number of concurrent sessions: ${integration.core.getNumberConcurrentSessions}).")
    (200, null, regularSession)
  }

  /**
   * REST requests are always let through, but OData requests pass only when the first
   * '/'-separated segment names an anonymous OData service, such as 'svc' from 'svc/Orders'.
   */
  private def acceptAnonymousRequest(request: IMxRuntimeRequest): Boolean = {
    if (RequestUtil.hasRoot(request, RestHandler)) {
      true
    } else if (RequestUtil.hasRoot(request, OdataHandler)) {
      val resourceUri = RequestUtil.getRequestUri(request)
      if (resourceUri.nonEmpty) {
        val pathParts = resourceUri.split('/')
        pathParts.headOption.exists(integration.isAnonymousOdataService)
      } else false
    } else false
  }

}
