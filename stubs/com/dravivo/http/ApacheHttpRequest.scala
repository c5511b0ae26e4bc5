// Host stand-in: an Apache HttpClient 4 request for an HTTP method (see README, "Host stand-in").
package com.dravivo.http

import java.net.URI

import org.apache.http.client.methods.{HttpEntityEnclosingRequestBase, HttpRequestBase}

object ApacheHttpRequest {
  private val withBody = Set("POST", "PUT", "PATCH", "DELETE")

  /** The method is a name or an enum constant of one (GET, POST, ...); POST, PUT, PATCH and DELETE carry a body. */
  def apply(method: Any, uri: URI): HttpRequestBase = {
    val name = (method match {
      case e: Enum[_] => e.name
      case other => other.toString
    }).toUpperCase
    val request =
      if (withBody(name)) new HttpEntityEnclosingRequestBase { override def getMethod: String = name }
      else new HttpRequestBase { override def getMethod: String = name }
    request.setURI(uri)
    request
  }
}
