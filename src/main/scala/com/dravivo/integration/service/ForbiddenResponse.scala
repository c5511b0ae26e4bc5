/*
 * An error response with HTTP status 403 and the given message.
 */
package com.dravivo.integration.service

case class ForbiddenResponse(override val message: String) extends ErrorResponse(403, message)
