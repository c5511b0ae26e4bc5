/*
 * Wraps another client's execute with debug lines before and after sending, and at trace level
 * routes the response body through a logging helper.
 */
package com.dravivo.integration.http

import com.dravivo.integration.util.InputStreamUtil._
import com.dravivo.logging.ILogNode
import org.apache.http.client.methods.HttpRequestBase

trait LoggableHttpClient extends HttpClient {

  val logNode: ILogNode

  /**
   * Only at trace level is the body touched; otherwise the response passes through unchanged.
   */
  override protected def execute(request: HttpRequestBase): HttpResponse = {
    val response = executeRequest(request)
    if (logNode.isTraceEnabled)
      writeBody(request, response)
    else
      response
  }

  private def executeRequest(request: HttpRequestBase): HttpResponse = {
    logNode.debug(s"Sending ${request.getMethod} request to ${request.getURI}")
    val response = super.execute(request)
    logNode.debug(s"Received response from ${request.getMethod} request to ${request.getURI}")
    response
  }

  private def writeBody(request: HttpRequestBase, response: HttpResponse): HttpResponse = {
    val message = s"Response content for ${request.getMethod} request to ${request.getURI}'"
    val content = response.content.log(logNode, message)
    // The stream returned by the log helper becomes the content; status code and reason carry over
    // through copy's defaults.
    response.copy(content = content)
  }

}
