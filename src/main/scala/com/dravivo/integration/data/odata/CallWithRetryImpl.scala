/*
 * Runs an OData HTTP call with headers built from the service's static headers, overlaid by those
 * from a header microflow, and retries once with fresh headers when the first answer has an
 * unauthorized status. Both public entry points share the private retry path and differ only in
 * how a non-success response becomes an error. apply turns every such response into a Throwable
 * through the error-handling microflow. withODataErrorHandling first tries to read a 4xx body as
 * an OData error with details. A transport failure is replaced by the microflow's exception when
 * the microflow gives one.
 */
package com.dravivo.integration.data.odata

import cats.implicits._
import com.dravivo.basis.action.Context
import com.dravivo.http.{ConsumedHttpResponse, HttpHeaders, UnauthorizedHttpResponse}
import com.dravivo.integration.data.odata.CallWithRetry.Result.{ODataErrorResponse, SuccessfulResponse}
import com.dravivo.integration.data.odata.CallWithRetry.Result
import com.dravivo.integration.data.odata.serialization.ErrorResponseJsonProtocol
import com.dravivo.integration.data.odata.serialization.ErrorResponseJsonProtocol.ErrorResponseDto
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import spray.json._

import scala.util.{Failure, Success, Try}

class CallWithRetryImpl extends CallWithRetry {
  override def apply[T](
    context: Context,
    service: ConsumedODataService)(
    call: HttpHeaders => ProvidesFeed.Result[T]
  ): Try[T] = {
    val onUnsuccessfulResponses: ConsumedHttpResponse => Throwable = response =>
      callErrorHandlingMicroflow(service, context, response)
    // A mapped error response and a transport failure both end up as Failure here; only a Right
    // gives a value.
    callRemoteHandleErrorsWith(service, context, call, onUnsuccessfulResponses) match {
      case Success(Right(value)) => Success(value)
      case Success(Left(throwable)) => Failure(throwable)
      case Failure(throwable) => Failure(throwable)
    }
  }
  override def withODataErrorHandling[T](
    context: Context,
    service: ConsumedODataService)(
    call: HttpHeaders => ProvidesFeed.Result[T]
  ): Result[T] = {
    // Only a 4xx response whose JSON body decodes as an error with a non-empty details list
    // becomes an ODataErrorResponse; for example, a 500, or a 404 with unparsable text, falls
    // through to getOrElse and goes to the error microflow.
    val onUnsuccessfulResponse: ConsumedHttpResponse => Result[T] = response =>
      (for {
        stringContent <- response.stringContent
        if response.statusCode >= 400 && response.statusCode < 500
        jsValue <- Try(stringContent.parseJson).toOption
        errorResponse <- Try(ErrorResponseJsonProtocol.errorResponseDtoFormat.read(jsValue)).toOption
        if errorResponse.error.details.exists(_.nonEmpty)
      } yield ODataErrorResponse(ErrorResponseDto.toDomain(errorResponse), response)).getOrElse(
        Result.Error(callErrorHandlingMicroflow(service, context, response))
      )
    callRemoteHandleErrorsWith(service, context, call, onUnsuccessfulResponse) match {
      case Success(Right(value)) => SuccessfulResponse(value)
      case Success(Left(oDataError)) => oDataError
      case Failure(throwable) => Result.Error(throwable)
    }
  }
  private def callRemoteHandleErrorsWith[T, E](
    service: ConsumedODataService,
    context: Context,
    call: HttpHeaders => ProvidesFeed.Result[T],
    onUnsuccessfulResponse: ConsumedHttpResponse => E
  ): Try[Either[E, T]] = {
    def requestHeaders(httpResponse: Option[ConsumedHttpResponse]): HttpHeaders =
      // Microflow headers override the static service headers; when the microflow gives none, an
      // empty header list leaves the static ones unchanged.
      service.headers.overrideWith(service.httpHeadersByMicroflow(context, httpResponse).getOrElse(HttpHeaders(Nil)))
    val headers = requestHeaders(None)
    val result: Either[Try[ConsumedHttpResponse], T] = call(headers)
    def httpResultToTry(result: Either[Try[ConsumedHttpResponse], T]): Try[Either[E, T]] =
      result match {
        case Right(result) => Success(result.asRight[E])
        case Left(response) =>
          response match {
            case Success(response) => Success(onUnsuccessfulResponse(response).asLeft[T])
            case Failure(throwable) =>
              // No response exists here, so the microflow is called with None.
              Failure(executeErrorHandlingMicroflow(service, context, None).getOrElse(throwable))
          }
      }
    // On an unauthorized response, retry once with headers provided by the microflow for that response
    result match {
      // The header microflow is called again with the unauthorized response, and the retried
      // result is returned as it is, so a second unauthorized answer is not retried.
      case Left(Success(httpResponse)) if UnauthorizedHttpResponse.unauthorizedStatusCode(httpResponse.statusCode) =>
        val newHeadersFromMicroflow: HttpHeaders = requestHeaders(Some(httpResponse))
        return httpResultToTry(call(newHeadersFromMicroflow))
      case _ =>
    }
    httpResultToTry(result)
  }
  private def callErrorHandlingMicroflow(
    service: ConsumedODataService,
    context: Context,
    response: ConsumedHttpResponse
  ): Throwable =
    executeErrorHandlingMicroflow(service, context, Some(response)).getOrElse(
      new DravivoRuntimeException(
        s"The OData endpoint returned ${response.statusCode} ${response.reasonPhrase}. " +
          "Set log level to Trace to see the corresponding URI."
      )
    )
  private def executeErrorHandlingMicroflow(
    service: ConsumedODataService,
    context: Context,
    response: Option[ConsumedHttpResponse]
  ): Option[Throwable] =
    service.errorHandler.flatMap(_.handleErrorPartial(context, response))
}
