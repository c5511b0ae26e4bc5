package com.dravivo.integration.authentication

import com.dravivo.integration.rest.publish.ResponseType

/**
 * A failure result that carries the response to send instead of a session.
 */
case class AuthenticationFailed(response: ResponseType) extends AuthenticationResult
