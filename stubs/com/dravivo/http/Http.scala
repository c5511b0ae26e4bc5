// Host stand-in: the HTTP client side of the runtime: headers, locations, requests and responses,
// an executor on Apache HttpClient 4 and a cache of clients (see README, "Host stand-in").
package com.dravivo.http

import java.net.URI
import java.nio.charset.StandardCharsets

import akka.http.scaladsl.model.ContentType
import com.dravivo.basis.component.InternalCore
import com.dravivo.integration.model.microflow.{ExpressionParser, MicroflowExpression}
import com.dravivo.integration.model.microflows.ModelHttpConfiguration
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.apache.http.client.methods._
import org.apache.http.impl.client.{CloseableHttpClient, HttpClientBuilder}
import org.apache.http.util.EntityUtils

import scala.collection.concurrent.TrieMap
import scala.jdk.CollectionConverters._

/** Headers by name, in order; names compare without case. */
class HttpHeaders(val headers: Vector[(String, String)]) {
  def apply(name: String): Seq[String] = headers.collect { case (k, v) if k.equalsIgnoreCase(name) => v }
  def getFirst(name: String): Option[String] = apply(name).headOption
  def foreach[U](f: ((String, String)) => U): Unit = headers.foreach(f)

  /** These headers, with those of `other` replacing any of the same name. */
  def overrideWith(other: HttpHeaders): HttpHeaders =
    new HttpHeaders(headers.filterNot { case (k, _) => other.headers.exists(_._1.equalsIgnoreCase(k)) } ++ other.headers)

  def setDefault(name: String, value: String): HttpHeaders =
    if (apply(name).nonEmpty) this else new HttpHeaders(headers :+ (name -> value))

  def contentType: Option[ContentType] = getFirst(HttpHeaders.`Content-Type`).flatMap(c => ContentType.parse(c).toOption)

  override def toString: String = headers.mkString("HttpHeaders(", ", ", ")")
}

object HttpHeaders {
  val Accept = "Accept"
  val `Content-Type` = "Content-Type"
  val `Content-Length` = "Content-Length"

  def apply(): HttpHeaders = new HttpHeaders(Vector.empty)
  def apply(headers: Seq[(String, String)]): HttpHeaders = new HttpHeaders(headers.toVector)

  /** The headers that System.HttpHeader objects hold. */
  def apply(context: IContext, headers: Seq[IDravivoObject]): HttpHeaders =
    new HttpHeaders(headers.toVector.map(h => h.getValue(context, "Key").toString -> String.valueOf(h.getValue(context, "Value"))))

  /** The headers of an HTTP configuration, their values evaluated as expressions. */
  def fromHttpConfiguration(configuration: ModelHttpConfiguration)(implicit parser: ExpressionParser): Option[IContext] => HttpHeaders =
    _ => new HttpHeaders(configuration.headerEntries.toVector.map(h =>
      h.key -> String.valueOf(new MicroflowExpression(h.value, parser, null).evaluate().map(_.javaValue).orNull)))
}

/** A URL with its query parameters (already encoded). */
class HttpLocation(val path: String, val query: Seq[(String, String)] = Nil) {
  def toUri: URI = new URI(toString)
  override def toString: String = if (query.isEmpty) path else path + query.map { case (k, v) => s"$k=$v" }.mkString("?", "&", "")
}

object HttpLocation {
  def apply(path: String, query: Seq[(String, String)]): HttpLocation = new HttpLocation(path, query)

  def fromMicroflowExpression(expression: String)(implicit parser: ExpressionParser): HttpLocation =
    new HttpLocation(new MicroflowExpression(expression, parser, null).evaluate().map(_.javaValue.toString).getOrElse(""))
}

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

object ApacheHttpRequest {
  def apply(method: ModelHttpMethod, uri: URI): HttpRequestBase = method match {
    case ModelHttpMethod.GET => new HttpGet(uri)
    case ModelHttpMethod.HEAD => new HttpHead(uri)
    case ModelHttpMethod.POST => new HttpPost(uri)
    case ModelHttpMethod.PUT => new HttpPut(uri)
    case ModelHttpMethod.PATCH => new HttpPatch(uri)
    case ModelHttpMethod.DELETE => new HttpDelete(uri)
  }
}

/** Sends requests with one client. */
class HttpExecutor(val client: CloseableHttpClient)

object HttpExecutor {
  def request[T](executor: HttpExecutor, request: HttpUriRequest)(handle: org.apache.http.HttpResponse => T): T = {
    val response = executor.client.execute(request)
    try handle(response) finally response.close()
  }
}

/** One client per key (host, timeout, proxy, SSL context), built on first use. */
class LoggableHttpClientCacheImpl(builder: () => HttpClientBuilder, cleanupAfter: Long, logger: ILogNode) {
  private val clients = TrieMap.empty[Any, HttpExecutor]

  def get(key: Any): HttpExecutor = clients.getOrElseUpdate(key, {
    logger.debug(s"New HTTP client for $key")
    new HttpExecutor(builder().build())
  })
}
