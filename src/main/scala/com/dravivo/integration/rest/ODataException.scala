/*
 * Exception that carries an HTTP status code and a message. An absent cause is passed to Exception
 * as null. Companion overloads build it from an ErrorResponse's code and message, or from raw
 * values.
 */
package com.dravivo.integration.rest

import com.dravivo.integration.service.ErrorResponse

case class ODataException(httpStatusCode: Int, errorMessage: String, cause: Option[Throwable]) extends Exception(errorMessage, cause.orNull)

object ODataException {

  def apply(response: ErrorResponse): ODataException =
    ODataException(response.code, response.message, None)

  def apply(response: ErrorResponse, cause: Throwable): ODataException =
    ODataException(response.code, response.message, Some(cause))

  def apply(httpStatusCode: Int, errorMessage: String): ODataException =
    ODataException(httpStatusCode, errorMessage, None)

}
