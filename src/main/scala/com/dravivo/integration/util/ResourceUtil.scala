/*
 * Reads a classpath resource, resolved against this class, into a string inside using.
 */
package com.dravivo.integration.util

import com.dravivo.integration.util.AutoCloseableUtil.using
import com.dravivo.integration.util.InputStreamUtil.RichInputStream

object ResourceUtil {
  def fromResource(path: String): String = using(getClass.getResourceAsStream(path))(_.mkString)
}
