/*
 * An ErrorResponse fixed at status 402 that carries a caller-supplied message.
 */
package com.dravivo.integration.service

case class NeedPaymentResponse(override val message: String) extends ErrorResponse(code = 402, message = message)
