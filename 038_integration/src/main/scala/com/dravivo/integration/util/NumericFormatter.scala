package com.dravivo.integration.util

import scala.math.BigDecimal.RoundingMode.RoundingMode

object NumericFormatter {
  /**
   * Plain notation (no exponent). A fraction digits count of 0 or more rounds to that scale with the
   * rounding mode; -1 keeps the scale. Total digits are not limited here.
   */
  def formatDecimal(value: java.math.BigDecimal, fractionDigits: Int, totalDigits: Int, roundingMode: RoundingMode): String = {
    val scaled = if (fractionDigits >= 0) BigDecimal(value).setScale(fractionDigits, roundingMode).bigDecimal else value
    scaled.toPlainString
  }

  def formatLong(value: Long): String = value.toString
}
