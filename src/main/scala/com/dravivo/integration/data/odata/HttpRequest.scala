/*
 * Describes an outgoing request by method, URI, headers and an optional Apache HttpEntity body.
 */
package com.dravivo.integration.data.odata

import com.dravivo.http.HttpHeaders
import com.dravivo.integration.model.services.ModelHttpMethod
import org.apache.http.HttpEntity

case class HttpRequest(httpMethod: ModelHttpMethod, uri: java.net.URI, headers: HttpHeaders = HttpHeaders(), body: Option[HttpEntity] = None) {
  def withHeaders(extraHeaders: HttpHeaders): HttpRequest =
    // Returns a new request via copy; the receiver keeps its headers.
    copy(headers = this.headers.overrideWith(extraHeaders))
}
