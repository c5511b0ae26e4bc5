package com.dravivo.integration.util

import java.io.InputStream
import java.nio.charset.StandardCharsets

object InputStreamUtil {
  implicit class RichInputStream(val stream: InputStream) extends AnyVal {
    /**
     * Reads the rest of the stream as UTF-8.
     */
    def mkString: String = new String(stream.readAllBytes(), StandardCharsets.UTF_8)

    def toBase64String: String = java.util.Base64.getEncoder.encodeToString(stream.readAllBytes())
  }
}
