/*
 * Wraps a Double, boxed for Java, whose text comes from the shared double formatter with the given
 * digit limits and rounding mode.
 */
package com.dravivo.integration.model

import scala.math.BigDecimal.RoundingMode
import RoundingMode.RoundingMode

import com.dravivo.integration.util.NumericFormatter.formatDouble

case class DoubleValue(d: Double) extends FloatingValue {

  override def asJava: AnyRef = d: java.lang.Double

  override def mkString(fractionDigits: Int, totalDigits: Int, roundingMode: RoundingMode): String =
    formatDouble(d, fractionDigits, totalDigits, roundingMode)

}
