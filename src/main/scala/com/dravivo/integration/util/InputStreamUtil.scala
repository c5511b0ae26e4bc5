package com.dravivo.integration.util

import java.io.{ByteArrayInputStream, InputStream}
import java.nio.charset.StandardCharsets
import java.util.Base64

object InputStreamUtil {
  private val bom = Array(0xEF.toByte, 0xBB.toByte, 0xBF.toByte)

  implicit class RichInputStream(val stream: InputStream) extends AnyVal {
    /**
     * Reads the rest of the stream as UTF-8.
     */
    def mkString(): String = new String(stream.readAllBytes(), StandardCharsets.UTF_8)

    /**
     * Reads the whole stream and closes it; answers its text as UTF-8 without a leading byte order
     * mark, and a new stream over the same bytes.
     */
    def mkStringDiscardingBOMWithStream(): (String, InputStream) = {
      val bytes = try stream.readAllBytes() finally stream.close()
      val text =
        if (bytes.startsWith(bom)) new String(bytes, bom.length, bytes.length - bom.length, StandardCharsets.UTF_8)
        else new String(bytes, StandardCharsets.UTF_8)
      (text, new ByteArrayInputStream(bytes))
    }

    /**
     * Reads the whole stream, closes it and answers its bytes in Base64.
     */
    def toBase64String: String = try Base64.getEncoder.encodeToString(stream.readAllBytes()) finally stream.close()

    /** Reads the stream to its end; it is not closed. */
    def toByteArray: Array[Byte] = stream.readAllBytes()

    def base64String: String = Base64.getEncoder.encodeToString(toByteArray)
  }
}
