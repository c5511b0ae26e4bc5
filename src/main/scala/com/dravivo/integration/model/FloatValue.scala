/*
 * Wraps a Float, boxed for Java, whose text comes from the shared float formatter with the given
 * digit limits and rounding mode.
 */
package com.dravivo.integration.model

import scala.math.BigDecimal.RoundingMode
import RoundingMode.RoundingMode

import com.dravivo.integration.util.NumericFormatter.formatFloat

case class FloatValue(f: Float) extends FloatingValue {

  override def asJava: AnyRef = f: java.lang.Float

  override def mkString(fractionDigits: Int, totalDigits: Int, roundingMode: RoundingMode): String =
    formatFloat(f, fractionDigits, totalDigits, roundingMode)

}
