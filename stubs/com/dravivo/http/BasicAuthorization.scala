// Host stand-in: reads basic authentication from a request (see README, "Host stand-in").
package com.dravivo.http

import java.nio.charset.StandardCharsets
import java.util.Base64

import com.dravivo.m2ee.api.IMxRuntimeRequest

import scala.util.Try

object BasicAuthorization {
  /** The user name and password of an "Authorization: Basic ..." header, if the request has one. */
  def apply(request: IMxRuntimeRequest): Option[(String, String)] =
    Option(request.getHeader(HttpHeaders.Authorization))
      .filter(_.regionMatches(true, 0, "Basic ", 0, 6))
      .flatMap(h => Try(new String(Base64.getDecoder.decode(h.substring(6).trim), StandardCharsets.UTF_8)).toOption)
      .collect { case s if s.contains(':') => (s.substring(0, s.indexOf(':')), s.substring(s.indexOf(':') + 1)) }
}
