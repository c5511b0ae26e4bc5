/*
 * Wraps an input stream as a binary value. Its text is the stream's Base64 encoding, trace output
 * hides the content, and the stream and byte forms read the stream itself.
 */
package com.dravivo.integration.model

import java.io.InputStream

import com.dravivo.integration.util.InputStreamUtil.RichInputStream

case class BinaryValue(is: InputStream) extends PrimitiveValue with AutoCloseable {

  override def asJava: AnyRef = is

  override def mkString: String = is.toBase64String

  override def traceString: String = "(binary content)"

  override def mkInputStream: InputStream = is

  override def mkByteArray: Array[Byte] = is.toByteArray

  override def close(): Unit = {
    // Option guards against a null stream, so closing a value built around null does nothing.
    Option(is) foreach (_.close())
  }

}
