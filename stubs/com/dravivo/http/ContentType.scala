// Host stand-in: content type names (see README, "Host stand-in").
package com.dravivo.http

object ContentType {
  val `application/octet-stream` = "application/octet-stream"
  val `text/xml` = "text/xml"
  val `text/html` = "text/html"
  val `application/json` = "application/json"
}
