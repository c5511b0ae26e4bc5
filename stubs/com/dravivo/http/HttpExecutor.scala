// Host stand-in: the runtime's HTTP client executor on Apache HttpClient 4 (see README, "Host stand-in").
// It sends a request, wraps the answer in an HttpResponseImpl for the caller's handler and closes
// the answer (and its stream) after the handler has run.
package com.dravivo.http

import java.net.URI

import org.apache.http.HttpEntity
import org.apache.http.client.methods.{HttpPost, HttpRequestBase}
import org.apache.http.impl.client.CloseableHttpClient

import scala.util.Try

class HttpExecutor(val client: CloseableHttpClient) extends AutoCloseable {
  override def close(): Unit = client.close()
}

object HttpExecutor {
  /** Applied to the caller's handler of the answer. */
  type HttpResponseHandler[T] = (HttpResponseImpl => Try[T]) => Try[T]

  def post[T](client: HttpExecutor, location: URI, headers: HttpHeaders, entity: HttpEntity): HttpResponseHandler[T] = { handler =>
    val request = new HttpPost(location)
    headers.foreach { case (name, value) => request.setHeader(name, value) }
    request.setEntity(entity)
    this.request(client, request)(handler)
  }

  def request[T](client: HttpExecutor, request: HttpRequestBase)(handler: HttpResponseImpl => Try[T]): Try[T] =
    Try(client.client.execute(request)).flatMap { response =>
      try Try(handler(new HttpResponseImpl(response))).flatten finally response.close()
    }
}
