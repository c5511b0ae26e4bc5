// Host stand-in: a list of HTTP headers, as the host's HTTP layer offers it (see README, "Host stand-in").
// Names compare without case; the order of the headers is kept.
package com.dravivo.http

import java.util.Locale

import akka.http.scaladsl.model.headers.Accept
import akka.http.scaladsl.model.{ContentType, HttpHeader}
import com.dravivo.integration.model.microflow.{ExpressionParser, MicroflowExpression}
import com.dravivo.integration.model.microflows.ModelHttpConfiguration
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.jdk.CollectionConverters._

class HttpHeaders(val headers: Vector[(String, String)]) {
  private def key(name: String) = name.toLowerCase(Locale.ROOT)

  /** All values of a header. */
  def apply(name: String): Seq[String] = headers.collect { case (k, v) if key(k) == key(name) => v }

  def getFirst(name: String): Option[String] = apply(name).headOption

  def get(name: String): Option[String] = getFirst(name)

  def isEmpty: Boolean = headers.isEmpty

  /** Replaces every header of that name by this one. */
  def set(name: String, value: String): HttpHeaders =
    new HttpHeaders(headers.filterNot(h => key(h._1) == key(name)) :+ (name -> value))

  /** These headers, where each name that `other` holds takes the values of `other`. */
  def overrideWith(other: HttpHeaders): HttpHeaders = {
    val names = other.headers.map(h => key(h._1)).toSet
    new HttpHeaders(headers.filterNot(h => names(key(h._1))) ++ other.headers)
  }

  def merge(other: HttpHeaders): HttpHeaders = overrideWith(other)

  /** Adds the header unless one of that name is there. */
  def setDefault(name: String, value: String): HttpHeaders =
    if (apply(name).nonEmpty) this else new HttpHeaders(headers :+ (name -> value))

  def concat(other: HttpHeaders): HttpHeaders = new HttpHeaders(headers ++ other.headers)

  def foreach[U](f: (String, String) => U): Unit = headers.foreach { case (k, v) => f(k, v) }

  def contentType: Option[ContentType] =
    getFirst(HttpHeaders.`Content-Type`).flatMap(v => ContentType.parse(v).toOption)

  def accept: Option[Accept] = HttpHeaders.parseAccept(apply(HttpHeaders.Accept))

  def mkStringTrace: String = headers.map { case (k, v) => s"$k: $v" }.mkString("\n")

  override def toString: String = mkStringTrace
}

object HttpHeaders {
  val Accept = "Accept"
  val `Accept-Charset` = "Accept-Charset"
  val `Accept-Language` = "Accept-Language"
  val `Access-Control-Allow-Credentials` = "Access-Control-Allow-Credentials"
  val `Access-Control-Allow-Headers` = "Access-Control-Allow-Headers"
  val `Access-Control-Allow-Methods` = "Access-Control-Allow-Methods"
  val `Access-Control-Allow-Origin` = "Access-Control-Allow-Origin"
  val `Access-Control-Max-Age` = "Access-Control-Max-Age"
  val `Access-Control-Request-Headers` = "Access-Control-Request-Headers"
  val Authorization = "Authorization"
  val `Content-Language` = "Content-Language"
  val `Content-Length` = "Content-Length"
  val `Content-Type` = "Content-Type"
  val Location = "Location"
  val `OData-Version` = "OData-Version"
  val Origin = "Origin"
  val SOAPAction = "SOAPAction"
  val `WWW-Authenticate` = "WWW-Authenticate"

  def apply(): HttpHeaders = new HttpHeaders(Vector.empty)

  def apply(headers: Seq[(String, String)]): HttpHeaders = new HttpHeaders(headers.toVector)

  def apply(header: (String, String), more: (String, String)*): HttpHeaders = new HttpHeaders(header +: more.toVector)

  /** The headers of a request, in the order the request holds them. */
  def apply(request: IMxRuntimeRequest): HttpHeaders = {
    val r = request.getHttpServletRequest
    new HttpHeaders(r.getHeaderNames.asScala.toVector.flatMap(n => r.getHeaders(n).asScala.map(n -> _)))
  }

  /** The headers set on a response so far. */
  def apply(response: IMxRuntimeResponse): HttpHeaders = {
    val r = response.getHttpServletResponse
    new HttpHeaders(r.getHeaderNames.asScala.toVector.distinct.flatMap(n => r.getHeaders(n).asScala.map(n -> _)))
  }

  /** The headers that System.HttpHeader objects hold. */
  def apply(context: IContext, headerObjects: Vector[IDravivoObject]): HttpHeaders =
    new HttpHeaders(headerObjects.map(h =>
      String.valueOf(h.getValue(context, "Key")) -> Option(h.getValue(context, "Value")).fold("")(_.toString)))

  /** The headers of an HTTP configuration, their values evaluated as microflow expressions. */
  def fromHttpConfiguration(configuration: ModelHttpConfiguration)(implicit parser: ExpressionParser): Option[IContext] => HttpHeaders =
    _ => new HttpHeaders(configuration.headerEntries.toVector.map(h =>
      h.key -> String.valueOf(new MicroflowExpression(h.value, parser, null).evaluate().map(_.javaValue).orNull)))

  private def parseAccept(values: Seq[String]): Option[Accept] =
    Option.when(values.nonEmpty)(values.mkString(", ")).flatMap { v =>
      HttpHeader.parse(Accept, v) match {
        case HttpHeader.ParsingResult.Ok(a: Accept, _) => Some(a)
        case _ => None
      }
    }

  /** The request's Accept and Content-Type headers, parsed. */
  implicit class RichMxRuntimeRequest(val request: IMxRuntimeRequest) extends AnyVal {
    def accept: Option[Accept] = parseAccept(Option(request.getHttpServletRequest.getHeaders(Accept)).fold(Seq.empty[String])(_.asScala.toSeq))

    def contentType: Option[ContentType] =
      Option(request.getHeader(`Content-Type`)).flatMap(v => ContentType.parse(v).toOption)
  }
}
