// Host stand-in: an answer received by the HTTP client executor (see README, "Host stand-in").
package com.dravivo.http

import java.io.InputStream

import org.apache.http.Header
import org.apache.http.client.methods.CloseableHttpResponse

class HttpResponseImpl(val response: CloseableHttpResponse) {
  def statusCode: Int = response.getStatusLine.getStatusCode

  def reasonPhrase(): String = response.getStatusLine.getReasonPhrase

  def isSuccess: Boolean = statusCode >= 200 && statusCode < 300

  def getFirstHeader(name: String): Header = response.getFirstHeader(name)

  /** The body, readable while the executor's handler runs. */
  def content: Option[InputStream] = Option(response.getEntity).map(_.getContent)

  def getStream: Option[InputStream] = content
}
