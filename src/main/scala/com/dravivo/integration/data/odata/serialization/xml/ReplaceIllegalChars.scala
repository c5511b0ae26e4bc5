/*
 * An illegal-character policy that always supplies a handler, built from its logger and the
 * Woodstox output factory.
 */
package com.dravivo.integration.data.odata
package serialization
package xml

import com.ctc.wstx.stax.WstxOutputFactory
import com.dravivo.logging.ILogNode

case class ReplaceIllegalChars(logger: ILogNode) extends IllegalCharPolicy {
  override def newHandler(factory: WstxOutputFactory): Option[IllegalCharHandler] =
    Some(new IllegalCharHandler(logger, factory))
}
