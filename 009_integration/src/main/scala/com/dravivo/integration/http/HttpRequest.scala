/*
 * Builds a GET or POST request for a location and runs it through whichever execute overrides are
 * mixed in.
 */
package com.dravivo.integration.http

import com.dravivo.integration.http.HttpMethod.HttpMethod
import com.dravivo.logging.ILogNode
import org.apache.http.client.methods.{HttpGet, HttpPost, HttpRequestBase}

class HttpRequest(method: HttpMethod, location: HttpLocation) extends HttpClient {

  def execute(): HttpResponse = {
    val request = createRequest()
    request.setURI(location.toUri)
    execute(request)
  }

  private def createRequest(): HttpRequestBase = method match {
    case HttpMethod.Get => new HttpGet
    case HttpMethod.Post => new HttpPost
  }

}

object HttpRequest {

  def apply(method: HttpMethod, location: HttpLocation, logger: ILogNode): HttpRequest = {
    // Trait order matters: LoggableHttpClient is outermost and calls super into DefaultHttpClient;
    // reversed, logging would be skipped since DefaultHttpClient never calls super.
    new HttpRequest(method, location) with DefaultHttpClient with LoggableHttpClient {
      override val logNode: ILogNode = logger
    }
  }

}
