/*
 * Wraps a raw InputStream as a DravivoValue, handing back the stream itself or a String read from
 * it.
 */
package com.dravivo.integration.model

import java.io.InputStream

import com.dravivo.integration.util.AutoCloseableUtil.using
import com.dravivo.integration.util.InputStreamUtil._

case class InputStreamValue(is: InputStream) extends DravivoValue {
  /**
   * Reading the stream here consumes it, so any later reader of mkInputStream gets what remains.
   */
  override def mkString: String = using(is)(_.base64String)
  override def mkInputStream: InputStream = is
}
