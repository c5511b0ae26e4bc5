/*
 * Wraps a Scala BigDecimal as a floating value; Java callers get the underlying
 * java.math.BigDecimal, and the text comes from the shared decimal formatter.
 */
package com.dravivo.integration.model

import scala.math.BigDecimal.RoundingMode
import RoundingMode.RoundingMode

import com.dravivo.integration.util.NumericFormatter.formatDecimal

case class BigDecimalValue(bd: BigDecimal) extends FloatingValue {

  override def asJava: AnyRef = bd.underlying

  override def mkString(fractionDigits: Int, totalDigits: Int, roundingMode: RoundingMode): String =
    formatDecimal(bd.underlying, fractionDigits, totalDigits, roundingMode)

}
