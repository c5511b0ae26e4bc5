// Host stand-in: HTTP headers by name (see README, "Host stand-in").
package com.dravivo.http

import akka.http.scaladsl.model.ContentType
import com.dravivo.integration.model.microflow.{ExpressionParser, MicroflowExpression}
import com.dravivo.integration.model.microflows.ModelHttpConfiguration
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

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
