/*
 * Decides whether a request may run as a guest, as an extractor that yields a deferred session
 * factory. A factory is given only when guest login is enabled and either the project's security
 * level is CHECKNOTHING or the request counts as anonymous. A request counts as anonymous when any
 * REST service handler handles it, or when it targets the OData handler and the first segment of
 * its URI names a service the integration marks as anonymous.
 */
package com.dravivo.integration.authentication

import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.rest.RequestUtil
import com.dravivo.model.security.ModelSecurityLevel
import com.dravivo.systemwideinterfaces.core.ISession

object GuestAuthenticator {
  def unapply(p: AuthenticationParameters): Option[() => ISession] =
    if (! p.integration.configuration.getEnableGuestLogin)
      None
    else if (p.integration.projectStore.getSecurity.getSecurityLevel ==
      ModelSecurityLevel.CHECKNOTHING) {
      // The session is created only when the returned function is called, so a successful match
      // alone starts no session.
      Some(() => createGuestSession(p))
    } else if (acceptAnonymousRequest(p)) {
      Some(() => createGuestSession(p))
    } else {
      None
    }

  private def createGuestSession(p: AuthenticationParameters) = {
    val guestSession = p.integration.core.initializeGuestSession
    p.logger.debug("Anonymous user '" + guestSession.getUserName + "' created (Number of concurrent sessions: " + p.integration.core.getNumberConcurrentSessions() + ").")
    guestSession
  }

  private def acceptAnonymousRequest(p: AuthenticationParameters) = {
    // REST handler requests are accepted before the OData check, so the URI is parsed only for
    // non-REST requests.
    if (p.integration.model.restServiceHandlerNames.exists(_.handles(p.request))){
      true
    } else {
      if (RequestUtil.hasRoot(p.request, IntegrationConstants.OdataHandler)) {
        val resourceUri = RequestUtil.getRequestUri(p.request)
        if (resourceUri.nonEmpty) {
          val pathParts = resourceUri.split('/')
          val service = pathParts.headOption

          if (service.nonEmpty) {
            p.integration.isAnonymousOdataService(service.get)
          } else {
            false
          }
        } else {
          false
        }
      } else {
        false
      }
    }
  }
}
