// Host stand-in: URL encoding and member paths (see README, "Host stand-in").
package com.dravivo.util

import java.nio.charset.StandardCharsets

object URLEncoder {
  /** Encodes a query value; a space becomes %20. */
  def encode(value: String): String = java.net.URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")
}

package paths {
  object Paths {
    def getAttributeName(qualified: String): String = AttributePath.attributeName(qualified)
  }
}
