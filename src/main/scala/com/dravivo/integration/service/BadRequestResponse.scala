/*
 * An ErrorResponse fixed at status 400 that carries the caller's message and the default headers.
 */
package com.dravivo.integration.service

case class BadRequestResponse(override val message: String) extends ErrorResponse(code = 400, message = message)
