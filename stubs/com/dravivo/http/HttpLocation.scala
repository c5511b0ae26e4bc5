// Host stand-in: a URL with its query parameters (see README, "Host stand-in").
package com.dravivo.http

import java.net.URI
import com.dravivo.integration.model.microflow.{ExpressionParser, MicroflowExpression}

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
