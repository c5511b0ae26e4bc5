/*
 * Builds the HTTP reply for a REST service call and writes it onto the runtime response. The
 * companion's factories give a 200 with an empty JSON array, a generic 500, or a 404 naming the
 * missing service path. write sets UTF-8, the status and the JSON media type, then sends the
 * message as is on 200 and wrapped in a JSON error object otherwise.
 */
package com.dravivo.integration.rest.basic

import java.nio.charset.StandardCharsets

import com.dravivo.integration.model.microflows.ModelContentType
import com.dravivo.integration.rest.RestModule.{MEDIA_TYPE_APPLICATION_JSON, SERVICE_NOT_FOUND_TEXT}
import com.dravivo.m2ee.api.IMxRuntimeResponse

import scala.util.parsing.json.JSONObject
import scala.util.parsing.json.JSONFormat.ValueFormatter

object RestServiceResponse {
  def ok: RestServiceResponse =
    RestServiceResponse(200, "[]")

  def error: RestServiceResponse =
    RestServiceResponse(500, "Exception occurred while processing REST request.")

  def notFound(servicePath: String, contentType: ModelContentType = ModelContentType.JSON): RestServiceResponse =
    RestServiceResponse(404, SERVICE_NOT_FOUND_TEXT.format(servicePath))
}

case class RestServiceResponse(httpStatusCode: Int, message: String) {

  def errorRepresentation: String = {
    // Nests the status and message as {"error":{"code":"404","message":...}}, with the code
    // written as a JSON string rather than a number.
    val errorObject = new JSONObject(
      Map("error" ->
        new JSONObject(Map(
          "code" -> httpStatusCode.toString,
          "message" -> message
        ))))
    val formatter: ValueFormatter = scala.util.parsing.json.JSONFormat.defaultFormatter
    errorObject.toString(formatter)
  }

  def write(response: IMxRuntimeResponse): Unit = {
    response.setCharacterEncoding(StandardCharsets.UTF_8.toString)
    response.setStatus(httpStatusCode)
    response.setContentType(MEDIA_TYPE_APPLICATION_JSON)
    if (httpStatusCode == 401) {
      response.addHeader("WWW-Authenticate", "Basic")
    }
    // Only status 200 sends the raw message, so ok writes "[]"; every other status, including 401
    // and any other 2xx, gets the error JSON.
    val messageToWrite = if (httpStatusCode == 200) message else errorRepresentation
    response.getWriter.write(messageToWrite)
  }
}
