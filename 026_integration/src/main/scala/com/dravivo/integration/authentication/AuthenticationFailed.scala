package com.dravivo.integration.authentication

import com.dravivo.integration.service.rest.HttpResponse

/**
 * A failure result that carries an HttpResponse instead of a session.
 */
case class AuthenticationFailed(httpResponse: HttpResponse) extends AuthenticationResult
