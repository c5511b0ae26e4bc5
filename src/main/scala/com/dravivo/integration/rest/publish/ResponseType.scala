/*
 * Builds the response values that the REST publishing layer returns. ValueResponse carries an
 * optional body, WritingResponse streams its body through a Writer, and the factory objects build
 * redirects and error statuses. Every error factory goes through InvalidResponse, which picks an
 * OData error representation from the Accept header, serializes the error body and merges the
 * headers. Each response has a mutable requestPath that starts as None.
 */
package com.dravivo.integration.rest.publish

import java.io.{
  InputStream,
  Writer
}
import java.util.Locale

import akka.http.scaladsl.model.headers.Accept
import akka.http.scaladsl.model.{
  ContentType,
  StatusCode,
  StatusCodes
}
import com.dravivo.basis.value.PrimitiveValue
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.data.odata.serialization.ODataErrorRepresentation
import com.dravivo.integration.data.odata.{
  ErrorDetail,
  StatusErrorResponse
}
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.http.HttpHeaders._

sealed trait HasRequestPath {
  /**
   * Declared in the trait body rather than in a constructor, so case-class equality and copy
   * ignore it; two responses that differ only in requestPath compare equal.
   */
  var requestPath: Option[String] = None
}

sealed trait ResponseType extends HasRequestPath {
  def statusCode: StatusCode

  def headers: HttpHeaders
}

object StringContentResponse {
  def apply(
    content: String,
    contentType: ContentType,
    headers: HttpHeaders = HttpHeaders(Nil)
  ): ResponseType = {

    // The given content type is set on the caller's headers, so callers need not add Content-Type
    // themselves.
    ValueResponse(
      content = PrimitiveValue(content),
      headers = headers.set(`Content-Type`, contentType.value))
  }
}

/**
 * A None content means a response with no body, as RedirectResponse builds; the status defaults to
 * 200 OK.
 */
case class ValueResponse(
  content: Option[PrimitiveValue],
  headers: HttpHeaders = HttpHeaders(Nil),
  statusCode: StatusCode = StatusCodes.OK,
  reasonPhrase: Option[String] = None
) extends ResponseType

object ValueResponse {
  def apply(
    content: InputStream,
    contentType: ContentType,
    headers: HttpHeaders
  ): ValueResponse =
    ValueResponse(
      content = PrimitiveValue(content),
      headers = headers.set(`Content-Type`, contentType.value))
}

/**
 * The body is produced by calling writeContent with a Writer at send time instead of being held as
 * a value; unlike ValueResponse, the status code has no default.
 */
case class WritingResponse(
  writeContent: Writer => Unit,
  override val statusCode: StatusCode,
  override val headers: HttpHeaders = HttpHeaders(Nil)
) extends ResponseType

object InvalidResponse {
  def apply(statusErrorResponse: StatusErrorResponse,
            accept: Option[Accept],
            headers: HttpHeaders = HttpHeaders(Nil)): ValueResponse = {

    // Allow is added only when the error lists allowed methods, e.g. GET and POST give "Allow:
    // GET, POST" through MethodNotAllowedResponse.allowed.
    val headersWithAllow: HttpHeaders = if (statusErrorResponse.allowedMethods.isEmpty) {
      headers
    } else {
      headers.set("Allow", MethodNotAllowedResponse.allowed(statusErrorResponse.allowedMethods))
    }

    // The Accept header decides both the body serialization and the content type of the error.
    val representation = ODataErrorRepresentation(accept)
    val content = PrimitiveValue(representation(statusErrorResponse.errorResponse))

    // Caller headers override the representation's extra headers, then Content-Type is set from
    // the representation after that merge, so a caller cannot replace the error's media type.
    val allHeaders = representation.extraHeaders.overrideWith(headersWithAllow).set(
      `Content-Type`, representation.contentType.format)

    ValueResponse(content, allHeaders, statusErrorResponse.statusCode)
  }
}

object RedirectResponse {
  def apply(newUrl: String): ResponseType = {
    // 303 See Other with no body; only the Location header tells the client where to go.
    ValueResponse(None,
      HttpHeaders(Seq("Location" -> newUrl)),
      StatusCodes.SeeOther)
  }
}

/** 400 Bad Request */
object BadRequestResponse {
  def apply(message: String,
            accept: Option[Accept],
            headers: HttpHeaders = HttpHeaders(Nil)): ValueResponse = {
    InvalidResponse(
      StatusErrorResponse(StatusCodes.BadRequest, message),
      accept,
      headers)
  }

  /**
   * This variant attaches field-level details but takes no extra headers.
   */
  def apply(message: String, details: Seq[ErrorDetail], accept: Option[Accept]): ValueResponse = {
    InvalidResponse(
      StatusErrorResponse(StatusCodes.BadRequest, message, details),
      accept)
  }
}

/** 422 Unprocessable Entity */
object UnprocessableResponse {
  def apply(message: String,
            accept: Option[Accept],
            headers: HttpHeaders = HttpHeaders(Nil)): ValueResponse = {
    InvalidResponse(
      StatusErrorResponse(StatusCodes.UnprocessableEntity, message),
      accept,
      headers)
  }

  def apply(message: String, details: Seq[ErrorDetail], accept: Option[Accept], headers: HttpHeaders): ValueResponse = {
    InvalidResponse(
      StatusErrorResponse(StatusCodes.UnprocessableEntity, message, details),
      accept,
      headers)
  }
}

/** 403 Forbidden */
object ForbiddenResponse {
  def apply(message: String,
            accept: Option[Accept],
            headers: HttpHeaders = HttpHeaders(Nil)): ValueResponse = {
    InvalidResponse(
      StatusErrorResponse(StatusCodes.Forbidden, message),
      accept,
      headers)
  }
}

/** 402 Payment required */
object NeedPaymentResponse {
  def apply(message: String,
            accept: Option[Accept],
            headers: HttpHeaders = HttpHeaders(Nil)): ValueResponse = {
    InvalidResponse(
      StatusErrorResponse(StatusCodes.PaymentRequired, message),
      accept,
      headers)
  }
}

/** Shortcut for 404 Not Found */
object ResourceNotFoundResponse {
  /**
   * Status and message both come from StatusErrorResponse.notFound rather than from the caller.
   */
  def apply(accept: Option[Accept],
            headers: HttpHeaders = HttpHeaders(Nil)): ValueResponse = {
    InvalidResponse(
      StatusErrorResponse.notFound,
      accept,
      headers)
  }
}

/** Shortcut for 500 Internal Server Error. */
object InternalServerErrorResponse {
  def apply(message: String,
            accept: Option[Accept],
            headers: HttpHeaders = HttpHeaders(Nil)): ValueResponse = {
    InvalidResponse(
      StatusErrorResponse(StatusCodes.InternalServerError, message),
      accept,
      headers)
  }
}

/** Shortcut for 404 Not Found when no service matches the requested path */
object ServiceNotFoundResponse {
  def apply(servicePath: String,
            accept: Option[Accept]): ValueResponse = {
    InvalidResponse(
      StatusErrorResponse(StatusCodes.NotFound, s"Service not found for '$servicePath'."),
      accept,
      HttpHeaders(Nil))
  }
}

/** 409 Conflict */
object ConflictResponse {
  def apply(message: String,
            accept: Option[Accept],
            headers: HttpHeaders = HttpHeaders(Nil)): ValueResponse = {
    InvalidResponse(
      StatusErrorResponse(StatusCodes.Conflict, message),
      accept,
      headers)
  }
}

object UnauthorizedResponse {
  def apply(message: String,
            accept: Option[Accept],
            realm: String,
            extraHeaders: HttpHeaders = HttpHeaders(Nil)): ValueResponse = {
    // Builds a Basic challenge, e.g. realm "api" gives Basic realm="api"; extraHeaders are applied
    // after it, so they can replace the challenge.
    val headers = HttpHeaders(Seq(`WWW-Authenticate` -> s"""Basic realm="$realm"""")) overrideWith extraHeaders

    InvalidResponse(
      StatusErrorResponse(StatusCodes.Unauthorized, message),
      accept,
      headers)
  }
}

object MethodNotAllowedResponse {
  def allowed(allowedMethods: Iterable[ModelHttpMethod]): String = {
    // Locale.ROOT keeps upper-casing independent of the server locale; methods "get" and "post"
    // become "GET, POST", and an empty collection gives an empty string.
    allowedMethods.map(_.stringValue.toUpperCase(Locale.ROOT)).mkString(", ")
  }

  def apply(resourcePath: String,
            accept: Option[Accept],
            allowedMethods: Iterable[ModelHttpMethod],
            extraHeaders: HttpHeaders = HttpHeaders(Nil)): ValueResponse = {

    // The Allow header is set on extraHeaders here, because the StatusErrorResponse built below is
    // given no allowed methods.
    InvalidResponse(
      StatusErrorResponse(StatusCodes.MethodNotAllowed, s"Method not allowed '$resourcePath'."),
      accept,
      extraHeaders.set("Allow", allowed(allowedMethods)))
  }
}
