package com.dravivo.integration.util

import scala.math.BigDecimal.RoundingMode.RoundingMode

/** Numbers as text, without exponent or grouping. */
object NumericFormatter {
  /** A negative digit count leaves that bound open. */
  def formatDecimal(value: java.math.BigDecimal, minFractionDigits: Int, maxFractionDigits: Int, rounding: RoundingMode): String = {
    val rounded = if (maxFractionDigits >= 0 && value.scale > maxFractionDigits)
      value.setScale(maxFractionDigits, java.math.RoundingMode.valueOf(rounding.id)) else value
    val padded = if (minFractionDigits >= 0 && rounded.scale < minFractionDigits) rounded.setScale(minFractionDigits) else rounded
    padded.toPlainString
  }

  def formatLong(value: Long): String = value.toString
}
