package com.dravivo.integration.util

import java.io.InputStream
import java.util.Base64

object InputStreamUtil {
  implicit class RichInputStream(val stream: InputStream) extends AnyVal {
    /** Reads the whole stream. */
    def toByteArray: Array[Byte] = stream.readAllBytes()

    def base64String: String = Base64.getEncoder.encodeToString(toByteArray)

    def toBase64String: String = base64String
  }
}
