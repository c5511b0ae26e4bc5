package com.dravivo.integration.odata.publish

import com.dravivo.http.HttpHeaders
import com.dravivo.http.internal.InternalHttp
import com.dravivo.m2ee.api.IMxRuntimeRequest

/** An OData request as the producers read it: its headers, body and the root URL it came in on. */
case class HttpRequest(request: IMxRuntimeRequest) {
  lazy val headers: HttpHeaders = HttpHeaders(request)

  def method: String = request.getMethod

  lazy val uri: akka.http.scaladsl.model.Uri = akka.http.scaladsl.model.Uri(com.dravivo.integration.util.UriUtil.fullUrl(request))

  def httpVersion: String = request.getHttpServletRequest().getProtocol

  def rootUrl(http: InternalHttp): String = http.getRootUrl(request)

  def body: java.io.InputStream = request.getInputStream
}
