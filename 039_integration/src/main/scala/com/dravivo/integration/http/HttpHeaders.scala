/*
 * Builds the HTTP headers for a request from a model HTTP configuration. `fromHttpConfiguration`
 * wraps each configured header value in a `MicroflowExpression` once. It returns a function that
 * evaluates those expressions against a given microflow each time it is called. When
 * authentication is enabled, it also adds a Basic `Authorization` header. `HttpHeaders` holds the
 * result in its own mutable copy and exposes iteration, lookup and an immutable snapshot.
 */
package com.dravivo.integration.http

import com.google.common.base.Charsets
import com.google.common.io.BaseEncoding
import com.dravivo.integration.model.microflows.ModelHttpConfiguration
import com.dravivo.integration.util.{ExpressionParser, MicroflowExpression}
import com.dravivo.modules.microflowengine.microflow.Microflow

import scala.collection.JavaConverters._

object HttpHeaders {
  def apply(initialHeaders: Map[String, String]) = new HttpHeaders(initialHeaders)

  /** Return a function that constructs HttpHeaders including authorization, if requested by the given HTTP configuration. */
  def fromHttpConfiguration(httpConfiguration: ModelHttpConfiguration, parser: ExpressionParser): Microflow => HttpHeaders = {
    val headers = (for (entry <- httpConfiguration.getHeaderEntries.asScala)
      yield entry.getKey -> MicroflowExpression(entry.getValue, parser)).toMap

    microflow => {
      // The user name and password expressions are wrapped and evaluated on every call, so they
      // can differ per microflow.
      if (httpConfiguration.getUseAuthentication()) {
        import Charsets.UTF_8

        val userName = MicroflowExpression(httpConfiguration.getHttpAuthenticationUserName, parser).evaluate[String](microflow)
        val password = MicroflowExpression(httpConfiguration.getAuthenticationPassword, parser).evaluate[String](microflow)

        val authValue = userName + ":" + password
        // For example, user "a" with password "b" gives "a:b", which encodes to "Basic YTpi".
        val authHeader = "Authorization" -> ("Basic " + BaseEncoding.base64.encode(authValue.getBytes(UTF_8)))

        // Adding the pair replaces any configured header whose key is exactly "Authorization".
        HttpHeaders(evalHeaders(headers, microflow) + authHeader)
      } else {
        HttpHeaders(evalHeaders(headers, microflow))
      }
    }
  }

  private def evalHeaders(header: Map[String, MicroflowExpression], microflow: Microflow) = header.map {
    case (key, expr) =>
      key -> expr.evaluate[String](microflow)
  }
}

class HttpHeaders(initialHeaders: Map[String, String]) {
  import scala.collection.mutable
  /**
   * The headers are copied into a mutable map owned by this instance.
   */
  private val headers = mutable.Map(initialHeaders.toSeq: _*)

  def foreach[T](f: ((String, String)) => T) = headers.foreach(f)
  /**
   * Throws `NoSuchElementException` when the key is absent.
   */
  def apply(key: String) = headers(key)
  def toMap = headers.toMap
}
