/*
 * Turns basic-authorization credentials on a runtime request into a logged-in session.
 */
package com.dravivo.integration.authentication

import com.dravivo.http.BasicAuthorization
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.m2ee.api.IMxRuntimeRequest

class BasicAuthenticator(integration: InternalIntegration) {
  import com.dravivo.integration.model.rest.ModelRestAuthenticationType.BASIC

  /**
   * Returns None when the request yields no credentials; otherwise it logs in through the core and
   * reports the result as BASIC.
   */
  def authenticate(request: IMxRuntimeRequest): Option[AuthenticationResult] =
    BasicAuthorization(request).map {
      case (username, password) =>
        val session = integration.core.login(username, password, request)
        Authorized(BASIC, session)
    }
}
