/*
 * An ErrorResponse fixed at status 404 that carries a caller-supplied message.
 */
package com.dravivo.integration.service

case class ResourceNotFoundResponse(override val message: String) extends ErrorResponse(code = 404, message = message)
