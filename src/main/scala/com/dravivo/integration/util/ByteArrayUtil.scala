/*
 * Lets a byte array be decoded, whole, as UTF-8 text.
 */
package com.dravivo.integration.util

import java.nio.charset.StandardCharsets

object ByteArrayUtil {

  implicit class RichByteArray(val bytes: Array[Byte]) extends AnyVal {
    def mkUtf8String(): String = new String(bytes, StandardCharsets.UTF_8)
  }
}
