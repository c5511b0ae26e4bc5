/*
 * Builds error payloads for HTTP failures: a StatusErrorResponse pairs an akka status code with an
 * ErrorResponse whose code is that status's number as text, plus any allowed methods to report.
 */
package com.dravivo.integration.data.odata

import akka.http.scaladsl.model.{StatusCode, StatusCodes}
import com.dravivo.integration.model.services.ModelHttpMethod

object StatusErrorResponse {
  def apply(statusCode: StatusCode, message: String, details: Seq[ErrorDetail] = Nil, allowedMethods: Seq[ModelHttpMethod] = Nil): StatusErrorResponse =
    // The code is derived from the status, so StatusCodes.NotFound gives "404".
    StatusErrorResponse(statusCode, ErrorResponse(statusCode.intValue.toString, message, details), allowedMethods)

  def notFound: StatusErrorResponse = StatusErrorResponse(StatusCodes.NotFound, "Resource not found.")

}

case class StatusErrorResponse(statusCode: StatusCode, errorResponse: ErrorResponse, allowedMethods: Seq[ModelHttpMethod])

object ErrorResponse {
  def apply(code: String, message: String): ErrorResponse =
    apply(code, message, Nil)
}

case class ErrorResponse(code: String, message: String, details: Seq[ErrorDetail])

object ErrorDetail {
  /**
   * Shared by every detail built through the companion apply that takes no code.
   */
  val errorCode = "VE001"

  def apply(target: Option[String] = None, message: String): ErrorDetail =
    apply(errorCode, target, message)
}

case class ErrorDetail(code: String, target: Option[String], message: String)
