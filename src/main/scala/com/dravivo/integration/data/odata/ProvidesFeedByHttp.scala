/*
 * Carries out the call contract on an Apache-based executor. It copies the request headers,
 * attaches the body only to request types that can hold one, runs the request, and turns the
 * outcome into a Result.
 */
package com.dravivo.integration.data.odata

import cats.syntax.either._
import com.dravivo.http.{ApacheHttpRequest, ConsumedHttpResponse, HttpExecutor}
import com.dravivo.integration.data.odata.ProvidesFeed.Result
import com.dravivo.integration.model.rest.ModelODataVersion
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase

import scala.util.{Failure, Success, Try}

class ProvidesFeedByHttp(
  httpClient: HttpExecutor,
  override val oDataVersion: ModelODataVersion) extends ProvidesFeed {

  def call[T](request: HttpRequest)(
    handleSuccess: ConsumedHttpResponse => T,
    handleTransientFailure: ConsumedHttpResponse => Unit): Result[T] = {
    val httpRequest = ApacheHttpRequest(request.httpMethod, request.uri)
    request.headers.foreach {
      case (k, v) => httpRequest.addHeader(k, v)
    }
    // For GET or HEAD requests the body is ignored, because those are not entity-enclosing.
    PartialFunction.condOpt((httpRequest, request.body)) {
      case (r: HttpEntityEnclosingRequestBase, Some(e)) =>
        r.setEntity(e)
    }
    HttpExecutor.request(httpClient, httpRequest)(r => Try(ConsumedHttpResponse(r))) match {
      case Success(value) if value.isSuccess => handleSuccess(value).asRight[Try[ConsumedHttpResponse]]
      // A non-success response first goes to the transient-failure handler and is then returned as
      // Left(Success(response)).
      case Success(value) =>
        handleTransientFailure(value)
        Success(value).asLeft[T]
      // Exceptions from sending the request or from reading the response become Left(Failure).
      case failure @ Failure(_) =>
        failure.asLeft[T]
    }
  }
}
