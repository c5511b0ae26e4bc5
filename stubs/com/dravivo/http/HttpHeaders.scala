// Host stand-in: HTTP header lists (see README, "Host stand-in"). Only the members the SOAP and REST calls use;
// issue 6's stand-in of the shared HTTP layer replaces this file.
package com.dravivo.http

import java.util.Locale

class HttpHeaders(val headers: Vector[(String, String)]) {
  private def key(name: String) = name.toLowerCase(Locale.ROOT)

  /** Replaces every header of that name by this one. */
  def set(name: String, value: String): HttpHeaders =
    new HttpHeaders(headers.filterNot(h => key(h._1) == key(name)) :+ (name -> value))

  def concat(other: HttpHeaders): HttpHeaders = new HttpHeaders(headers ++ other.headers)

  def foreach[U](f: (String, String) => U): Unit = headers.foreach { case (k, v) => f(k, v) }
}

object HttpHeaders {
  val SOAPAction = "SOAPAction"
  val Accept = "Accept"
  val `Content-Type` = "Content-Type"
}
