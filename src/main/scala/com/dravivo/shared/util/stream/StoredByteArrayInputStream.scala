/*
 * Wraps a byte array as an input stream that can still be read back as UTF-8 text.
 */
package com.dravivo.shared.util.stream

import java.io.ByteArrayInputStream

case class StoredByteArrayInputStream(bytes: Array[Byte]) extends ByteArrayInputStream(bytes) {
    /**
     * Decodes the whole array, no matter how much the stream has already read.
     */
    def mkString: String = new String(bytes, java.nio.charset.StandardCharsets.UTF_8)
}
