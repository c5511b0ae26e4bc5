/*
 * Counts and records the characters that the Woodstox writer rejects as illegal in XML, writes DEL
 * (0x7f) in place of each one, and then logs a single summary warning. Construction registers the
 * handler on the given factory, so finish belongs after output.
 */
package com.dravivo.integration.data.odata.serialization.xml

import com.ctc.wstx.api.InvalidCharHandler
import com.ctc.wstx.stax.WstxOutputFactory
import com.dravivo.integration.data.odata.serialization.xml.IllegalCharHandler.delChar
import com.dravivo.logging.ILogNode

import scala.collection.immutable.TreeSet

class IllegalCharHandler(logger: ILogNode, factory: WstxOutputFactory) extends InvalidCharHandler {

  private var invalidCount = 0
  /**
   * A TreeSet keeps the codes sorted and distinct, so a repeated character is counted each time
   * but listed once.
   */
  private var invalidChars: TreeSet[Int] = TreeSet.empty

  // register this handler with the output factory
  factory.setProperty("com.ctc.wstx.outputInvalidCharHandler", this)

  override def convertInvalidChar(invalidChar: Int): Char = {
    invalidCount += 1
    invalidChars += invalidChar
    delChar
  }

  /**
   * For example, 0x01 twice and 0x0b once log a count of 3 and list 0x0001, 0x000b. With no
   * replacements, nothing is logged.
   */
  def finish(): Unit = if (invalidCount != 0) {
    logger.warn(s"Input contained $invalidCount characters which are not legal in XML. The following characters were replaced by 0x007f: ${invalidChars.map("0x%04x" format _).mkString(", ")}.")
  }
}

object IllegalCharHandler {
  private val delChar = '\u007f'
}
