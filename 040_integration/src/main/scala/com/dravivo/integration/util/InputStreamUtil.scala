package com.dravivo.integration.util

import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.util.Base64

object InputStreamUtil {

  implicit class RichInputStream(val inputStream: InputStream) extends AnyVal {

    /**
     * The whole stream as UTF-8 text.
     */
    def mkString: String = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8)

    def toBase64String: String = Base64.getEncoder.encodeToString(inputStream.readAllBytes())
  }
}
