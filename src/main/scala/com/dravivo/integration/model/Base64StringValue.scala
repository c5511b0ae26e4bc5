/*
 * Holds text that is already Base64: its string and Java forms stay encoded, while the stream and
 * byte forms decode it.
 */
package com.dravivo.integration.model

import java.io.InputStream

import com.dravivo.integration.util.StringUtil.RichString

case class Base64StringValue(s: String) extends PrimitiveValue {

  override def asJava: AnyRef = s

  override def mkString: String = s

  override def mkInputStream: InputStream = s.toDecodedBase64Stream

  override def mkByteArray: Array[Byte] = s.toDecodedBase64Bytes

}
