// Host stand-in: a location an HTTP request goes to (see README, "Host stand-in").
package com.dravivo.http

import java.net.URI

import com.dravivo.integration.model.microflow.{ExpressionParser, MicroflowExpression}

case class HttpLocation(location: String) {
  override def toString: String = location

  def toUri: URI = {
    val uri = new URI(location.trim)
    if (uri.getScheme == null || uri.getHost == null) throw new IllegalArgumentException(s"No absolute URL: '$location'")
    uri
  }
}

object HttpLocation {
  /** A URL with its query parameters (already encoded). */
  def apply(path: String, query: Seq[(String, String)]): HttpLocation =
    HttpLocation(if (query.isEmpty) path else path + query.map { case (k, v) => s"$k=$v" }.mkString("?", "&", ""))

  def fromMicroflowExpression(expression: String)(implicit parser: ExpressionParser): HttpLocation =
    HttpLocation(new MicroflowExpression(expression, parser, null).evaluate().map(_.javaValue.toString).getOrElse(""))
}
