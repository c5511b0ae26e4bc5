// Host stand-in: shared utilities for Base64 and streams (see README, "Host stand-in").
package com.dravivo.shared.util

import java.io.{ByteArrayInputStream, Closeable, InputStream}
import java.util.Base64

object Base64Decoder {
  def decodeAsStream(value: String): InputStream = new ByteArrayInputStream(Base64.getMimeDecoder.decode(value))
}

object IOUtils {
  def closeQuietly(c: Closeable): Unit = try { if (c != null) c.close() } catch { case _: java.io.IOException => }
}
