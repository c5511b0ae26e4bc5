// Host stand-in: member paths (see README, "Host stand-in").
package com.dravivo.util

import java.nio.charset.StandardCharsets


package paths {
  object Paths {
    def getAttributeName(qualified: String): String = AttributePath.attributeName(qualified)
  }
}
