/*
 * Turns a filled ByteArrayOutputStream into a UTF-8 string, or into a StoredByteArrayInputStream
 * over its bytes, so written output can be read back.
 */
package com.dravivo.integration.util

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8

import com.dravivo.shared.util.stream.StoredByteArrayInputStream

object OutputStreamUtil {
  final implicit class RichByteArrayOutputStream(val outputStream: ByteArrayOutputStream) extends AnyVal {
    def mkString: String = outputStream.toString(UTF_8.toString)
    def toInputStream: StoredByteArrayInputStream = new StoredByteArrayInputStream(outputStream.toByteArray)
  }
}
