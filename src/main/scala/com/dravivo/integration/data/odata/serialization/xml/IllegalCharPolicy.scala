/*
 * Decides, per Woodstox output factory, whether illegal XML characters get a handler.
 * FailOnIllegalChar returns None, so it registers nothing.
 */
package com.dravivo.integration.data.odata.serialization.xml

import com.ctc.wstx.stax.WstxOutputFactory

trait IllegalCharPolicy {
  def newHandler(factory: WstxOutputFactory): Option[IllegalCharHandler]
}

object FailOnIllegalChar extends IllegalCharPolicy {
  override def newHandler(factory: WstxOutputFactory): Option[IllegalCharHandler] = None
}
