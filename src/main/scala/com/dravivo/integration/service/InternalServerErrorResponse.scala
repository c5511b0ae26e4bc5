/*
 * An ErrorResponse fixed at status 500 that passes the caller's message through unchanged.
 */
package com.dravivo.integration.service

case class InternalServerErrorResponse(override val message: String) extends ErrorResponse(code = 500, message = message)
