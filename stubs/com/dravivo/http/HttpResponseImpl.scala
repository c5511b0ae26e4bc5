// Host stand-in: an answer received by the HTTP client executor (see README, "Host stand-in").
package com.dravivo.http

import java.io.InputStream
import java.nio.charset.StandardCharsets

import org.apache.http.{Header, HttpResponse}
import org.apache.http.entity.{ByteArrayEntity, ContentType}
import org.apache.http.message.BasicHttpResponse
import org.apache.http.util.EntityUtils

class HttpResponseImpl(val response: HttpResponse) {
  def statusCode: Int = response.getStatusLine.getStatusCode

  def reasonPhrase(): String = response.getStatusLine.getReasonPhrase

  def isSuccess: Boolean = statusCode >= 200 && statusCode < 300

  /** The protocol of the answer, e.g. "HTTP/1.1". */
  def httpVersion: String = response.getStatusLine.getProtocolVersion.toString

  def getFirstHeader(name: String): Header = response.getFirstHeader(name)

  def headers: HttpHeaders = new HttpHeaders(response.getAllHeaders.toVector.map(h => h.getName -> h.getValue))

  /** The body, readable while the executor's handler runs. */
  def content: Option[InputStream] = Option(response.getEntity).map(_.getContent)

  def getStream: Option[InputStream] = content

  /** A copy whose body is read into memory, so it stays readable after the executor closes the answer. */
  def toStringHttpResponse: HttpResponseImpl = {
    val copy = new BasicHttpResponse(response.getStatusLine)
    copy.setHeaders(response.getAllHeaders)
    Option(response.getEntity).foreach { entity =>
      val body = new ByteArrayEntity(EntityUtils.toByteArray(entity))
      Option(entity.getContentType).foreach(body.setContentType)
      copy.setEntity(body)
    }
    new HttpResponseImpl(copy)
  }

  /** The body as text, in the charset of its content type (UTF-8 when none is named). */
  def contentAsString: Option[String] = Option(response.getEntity).map { entity =>
    val charset = Option(ContentType.get(entity)).flatMap(c => Option(c.getCharset)).getOrElse(StandardCharsets.UTF_8)
    new String(EntityUtils.toByteArray(entity), charset)
  }
}
