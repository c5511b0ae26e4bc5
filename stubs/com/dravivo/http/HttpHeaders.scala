// Host stand-in: HTTP header lists (see README, "Host stand-in"). Only the members the SOAP call uses;
// issue 6's stand-in of the shared HTTP layer replaces this file.
package com.dravivo.http

class HttpHeaders(val headers: Vector[(String, String)]) {
  def concat(other: HttpHeaders): HttpHeaders = new HttpHeaders(headers ++ other.headers)

  def foreach[U](f: ((String, String)) => U): Unit = headers.foreach(f)
}

object HttpHeaders {
  val SOAPAction = "SOAPAction"
  val Accept = "Accept"
  val `Content-Type` = "Content-Type"
}
