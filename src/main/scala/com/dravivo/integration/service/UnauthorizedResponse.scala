/*
 * Error response with status 401 and a WWW-Authenticate header set to Basic, carrying the caller's
 * message.
 */
package com.dravivo.integration.service

import com.dravivo.http.HttpHeaders

case class UnauthorizedResponse(override val message: String) extends ErrorResponse(401, message, new HttpHeaders(Vector("WWW-Authenticate" -> "Basic")))
