/*
 * Writes a ResponseType onto an IMxRuntimeResponse. Errors become a UTF-8 JSON error body carrying
 * their status code. Redirects become a 303 with a Location header. HTTP response objects have
 * their status, headers and content copied from model attributes read in the given context. Each
 * apply fills in the response it was passed and returns that same instance.
 */
package com.dravivo.integration.service.rest

import java.nio.charset.StandardCharsets

import com.dravivo.http.ContentType
import com.dravivo.integration.model.constants.SystemModuleConstants._
import com.dravivo.integration.service.{ErrorResponse, HttpResponseObjectResponse, RedirectResponse, ResponseType, UnauthorizedResponse}
import com.dravivo.integration.util.CastExtensions.SafeCast
import com.dravivo.m2ee.api.IMxRuntimeResponse
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import spray.json.JsString

object RestJsonRepresentation {
  def apply(context: IContext, responseType: ResponseType, response: IMxRuntimeResponse): IMxRuntimeResponse = {
    def getKey(header: IDravivoObject): String = {
      header.getValue(context, HTTP_HEADER_KEY).asInstanceOf[String]
    }

    def getValue(header: IDravivoObject): String = {
      header.getValue(context, HTTP_HEADER_VALUE).asInstanceOf[String]
    }

    responseType match {
      case errorResponse: ErrorResponse => RestJsonRepresentation(errorResponse, response)
      case redirectResponse: RedirectResponse => RestJsonRepresentation(redirectResponse, response)
      // The third field is ignored, and the content type comes only from the copied headers, not
      // from code here.
      case HttpResponseObjectResponse(httpResponse, httpHeaders, _) => {
        def value(s: String): AnyRef = {
          httpResponse.getValue(context, s)
        }

        // The status code attribute is cast straight to Int, and the content attribute is written
        // as-is after all headers are added.
        response.setStatus(value(HTTP_RESPONSE_STATUS_CODE).asInstanceOf[Int])
        response.setCharacterEncoding(StandardCharsets.UTF_8.toString)
        httpHeaders.foreach(httpHeader => {
          response.addHeader(getKey(httpHeader), getValue(httpHeader))
        })
        response
          .getWriter
          .write(value(HTTP_RESPONSE_CONTENT).asInstanceOf[String])
        response
      }
    }
  }

  def apply(errorResponse: ErrorResponse, response: IMxRuntimeResponse): IMxRuntimeResponse = {
    response.setStatus(errorResponse.code)
    response.setCharacterEncoding(StandardCharsets.UTF_8.toString)
    response.setContentType(ContentType.`application/json`)
    // An UnauthorizedResponse also gets a Basic challenge header, alongside its own status code.
    if (errorResponse.is[UnauthorizedResponse]) {
      response.addHeader("WWW-Authenticate", "Basic")
    }
    response
      .getWriter
      .write(jsonError(errorResponse))
    response
  }

  def apply(redirectResponse: RedirectResponse, response: IMxRuntimeResponse): IMxRuntimeResponse = {
    // 303 points the client at newUrl with no body written.
    response.setStatus(303)
    response.addHeader("Location", redirectResponse.newUrl)
    response
  }

  private def jsonError(errorResponse: ErrorResponse): String = {
    // The message goes through String.valueOf, so a null message becomes the text null. JsString
    // then quotes and escapes it, so code 404 with message Not found gives
    // {"error":{"code":404,"message":"Not found"}}.
    s"""{"error":{"code":${errorResponse.code},"message":${JsString(String.valueOf(errorResponse.message)).compactPrint}}}"""
  }

}
