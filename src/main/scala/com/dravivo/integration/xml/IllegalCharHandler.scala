/*
 * Lets a Woodstox writer either keep its own handling of characters not legal in XML or substitute
 * them. FailOnIllegalChar yields no handler. ReplaceIllegalChars builds an IllegalCharHandler
 * whose constructor registers it on the given factory, so writers made from that factory
 * afterwards pass each bad character to convertInvalidChar. The handler returns DEL for each one
 * and records it, and finish logs a single summary warning.
 */
package com.dravivo.integration.xml

import com.ctc.wstx.api.InvalidCharHandler
import com.ctc.wstx.stax.WstxOutputFactory
import com.dravivo.logging.ILogNode

import scala.collection.immutable.TreeSet

/** A policy deciding how characters that are not legal in XML are handled when writing output.
  */
sealed trait IllegalCharPolicy {
  def newHandler(factory: WstxOutputFactory): Option[IllegalCharHandler]
}

object FailOnIllegalChar extends IllegalCharPolicy {
  override def newHandler(factory: WstxOutputFactory): Option[IllegalCharHandler] = {
    None
  }
}

/** An [[IllegalCharPolicy]] which replaces illegal characters by 0x007f and emits a log warning.
  */
case class ReplaceIllegalChars(logger: ILogNode) extends IllegalCharPolicy {
  override def newHandler(factory: WstxOutputFactory): Option[IllegalCharHandler] = {
    Some(new IllegalCharHandler(logger, factory))
  }
}

class IllegalCharHandler(logger: ILogNode, factory: WstxOutputFactory) extends InvalidCharHandler {
  /**
   * Counts every replacement, repeats included, while invalidChars keeps each code point once: two
   * 0x0001 characters give a count of 2 but only one listed character.
   */
  private var invalidCount: Int = 0
  private var invalidChars: TreeSet[Int] = TreeSet.empty[Int]

  // Registration happens on construction, so it changes the shared factory for every writer it
  // creates from now on.
  factory.setProperty("com.ctc.wstx.outputInvalidCharHandler", this)

  import IllegalCharHandler._

  override def convertInvalidChar(invalidChar: Int): Char = {
    invalidCount += 1
    invalidChars += invalidChar
    delChar
  }

  /**
   * Call after writing is done; it logs nothing when no character was replaced.
   */
  def finish(): Unit = {
    if (invalidCount != 0) {
      // TreeSet keeps the code points sorted, so 11 and 1 are listed as "0x0001, 0x000b".
      logger.warn(s"Input contained $invalidCount characters which are not legal in XML. " +
        s"The following characters were replaced by 0x007f: " +
        s"${invalidChars.map(char => "0x%04x".format(char)).mkString(", ")}.")
    }
  }
}

object IllegalCharHandler {
  private val delChar: Char = 0x007f.asInstanceOf[Char]
}
