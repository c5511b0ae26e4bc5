/*
 * A non-error ResponseType holding a status code, which defaults to 200 when omitted.
 */
package com.dravivo.integration.service

case class SuccessResponse(code: Int = 200) extends ResponseType
