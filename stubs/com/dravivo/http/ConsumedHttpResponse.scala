// Host stand-in: the response of an HTTP call, and the kind a headers microflow gets after a 401 (see README, "Host stand-in").
package com.dravivo.http

import java.nio.charset.StandardCharsets
import com.dravivo.basis.component.InternalCore
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.apache.http.util.EntityUtils

/** A response that a headers microflow may be given after a 401. */
trait UnauthorizedHttpResponse {
  def statusCode: Int
  def headers: HttpHeaders
}

object UnauthorizedHttpResponse {
  def unauthorizedStatusCode(statusCode: Int): Boolean = statusCode == 401
}

case class ConsumedHttpResponse(statusCode: Int, reasonPhrase: String, headers: HttpHeaders, content: Option[Array[Byte]])
  extends UnauthorizedHttpResponse {
  def isSuccess: Boolean = statusCode >= 200 && statusCode < 300
  def stringContent: Option[String] = content.map(new String(_, StandardCharsets.UTF_8))
}

object ConsumedHttpResponse {
  def apply(response: HttpResponseImpl): ConsumedHttpResponse = apply(response.response)

  def apply(response: org.apache.http.HttpResponse): ConsumedHttpResponse = ConsumedHttpResponse(
    response.getStatusLine.getStatusCode,
    response.getStatusLine.getReasonPhrase,
    new HttpHeaders(response.getAllHeaders.toVector.map(h => h.getName -> h.getValue)),
    Option(response.getEntity).map(EntityUtils.toByteArray))

  /** The response as a System.HttpResponse object with its System.HttpHeader objects. */
  def asDravivoObject(core: InternalCore, context: IContext, response: ConsumedHttpResponse, content: Option[String]): IDravivoObject = {
    val o = core.instantiate(context, "System.HttpResponse")
    o.setValue(context, "StatusCode", Integer.valueOf(response.statusCode))
    o.setValue(context, "ReasonPhrase", response.reasonPhrase)
    o.setValue(context, "Content", content.orNull)
    response.headers.foreach { case (k, v) =>
      val h = core.instantiate(context, "System.HttpHeader")
      h.setValue(context, "Key", k)
      h.setValue(context, "Value", v)
      h.setValue(context, "System.HttpHeaders", o)
    }
    o
  }
}
