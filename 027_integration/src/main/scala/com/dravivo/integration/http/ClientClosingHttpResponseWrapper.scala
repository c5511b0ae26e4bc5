/*
 * Adapts a ClientClosingHttpResponse to the IHttpResponse interface by forwarding each call to the
 * wrapped response. Headers are not passed through directly: their names and values are copied
 * into new HttpHeader objects.
 */
package com.dravivo.integration.http

import java.io.InputStream

import com.dravivo.http.ClientClosingHttpResponse
import com.dravivo.integration.{HttpHeader, IHttpResponse}

@deprecated
case class ClientClosingHttpResponseWrapper(clientClosingHttpResponse: ClientClosingHttpResponse) extends IHttpResponse {
  override def getHttpVersion(): String = clientClosingHttpResponse.getHttpVersion()

  override def getStatusCode(): Int = clientClosingHttpResponse.getStatusCode()

  override def getContent(): InputStream = clientClosingHttpResponse.getContent()

  override def getReasonPhrase(): String = clientClosingHttpResponse.getReasonPhrase()

  /**
   * Each call builds a fresh array of HttpHeader copies, so the result holds only the name and
   * value of each underlying header.
   */
  override def getAllHeaders(): Array[HttpHeader] = clientClosingHttpResponse.getAllHeaders
    .map(h => new HttpHeader(h.getName, h.getValue))

  override def getHeaders(s: String): Array[HttpHeader] = clientClosingHttpResponse.getHeaders(s)
    .map(h => new HttpHeader(h.getName, h.getValue))

  override def getFirstHeader(s: String): HttpHeader = {
    val h = clientClosingHttpResponse.getFirstHeader(s)
    new HttpHeader(h.getName, h.getValue)
  }

  override def close(): Unit = clientClosingHttpResponse.close()
}
