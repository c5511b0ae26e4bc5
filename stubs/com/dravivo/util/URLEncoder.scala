// Host stand-in: URL encoding (see README, "Host stand-in").
package com.dravivo.util

import java.nio.charset.StandardCharsets

object URLEncoder {
  /** Encodes a query name or value as UTF-8; a space becomes %20. */
  def encode(value: String): String = java.net.URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")
}
