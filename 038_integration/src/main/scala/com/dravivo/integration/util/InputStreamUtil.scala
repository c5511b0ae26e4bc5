package com.dravivo.integration.util

import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.util.Base64

import org.apache.commons.io.IOUtils

object InputStreamUtil {

  implicit class RichInputStream(val stream: InputStream) extends AnyVal {
    /** Reads the stream to its end; it is not closed. */
    def toByteArray: Array[Byte] = IOUtils.toByteArray(stream)

    /** The stream's content read as UTF-8. */
    def mkString: String = new String(toByteArray, StandardCharsets.UTF_8)

    def toBase64String: String = Base64.getEncoder.encodeToString(toByteArray)
  }
}
