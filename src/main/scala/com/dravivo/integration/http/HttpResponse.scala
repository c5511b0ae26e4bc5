/*
 * Carries a status code, reason phrase and optional body stream built from an Apache response,
 * with copy letting clients swap in a wrapped stream.
 */
package com.dravivo.integration.http

import java.io.InputStream

import org.apache.commons.io.IOUtils
import org.apache.http.{HttpResponse => ApacheHttpResponse}

class HttpResponse(val statusCode: Int, val statusReason: String, val content: InputStream) {
  def close(): Unit = {
    // A null content is skipped, and closeQuietly swallows any IOException from closing.
    Option(content).foreach(IOUtils.closeQuietly)
  }

  def copy(statusCode: Int = this.statusCode, statusReason: String = this.statusReason, content: InputStream = this.content): HttpResponse = {
    new HttpResponse(statusCode, statusReason, content)
  }
}

object HttpResponse {
  def apply(response: ApacheHttpResponse): HttpResponse = {
    val statusLine = response.getStatusLine
    // Responses without a body (e.g. 204) have no entity
    new HttpResponse(statusLine.getStatusCode, statusLine.getReasonPhrase, Option(response.getEntity).map(_.getContent).orNull)
  }
}
