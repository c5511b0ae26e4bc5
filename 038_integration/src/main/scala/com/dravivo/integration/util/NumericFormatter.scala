package com.dravivo.integration.util

import scala.math.BigDecimal.RoundingMode.RoundingMode

object NumericFormatter {

  /**
   * Rounds to at most fractionDigits digits after the point and totalDigits digits in all (-1: no
   * limit) and writes the number without an exponent.
   */
  def formatDecimal(value: java.math.BigDecimal, fractionDigits: Int, totalDigits: Int, roundingMode: RoundingMode): String = {
    val mode = java.math.RoundingMode.valueOf(roundingMode.toString)
    val byFraction = if (fractionDigits >= 0 && value.scale > fractionDigits) value.setScale(fractionDigits, mode) else value
    val byTotal =
      if (totalDigits > 0 && byFraction.precision > totalDigits)
        byFraction.setScale(math.max(0, byFraction.scale - (byFraction.precision - totalDigits)), mode)
      else byFraction
    byTotal.toPlainString
  }

  def formatLong(value: Long): String = value.toString
}
