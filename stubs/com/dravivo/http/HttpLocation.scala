// Host stand-in: a location an HTTP request goes to (see README, "Host stand-in").
package com.dravivo.http

import java.net.URI

case class HttpLocation(location: String) {
  def toUri: URI = {
    val uri = new URI(location.trim)
    if (uri.getScheme == null || uri.getHost == null) throw new IllegalArgumentException(s"No absolute URL: '$location'")
    uri
  }
}
