/*
 * Turns numbers into plain decimal text. Doubles and floats become a java.math.BigDecimal, which
 * is rounded first to a number of decimals and then to a number of significant digits, and is
 * written without an exponent. Longs and ints are written as they are.
 */
package com.dravivo.integration.util

import java.math.MathContext

import scala.math.BigDecimal.RoundingMode

object NumericFormatter {
  /**
   * Rounds to fractionDigits decimals and then to totalDigits digits, each when not negative, and
   * writes the number without an exponent.
   */
  def formatDecimal(decimal: java.math.BigDecimal, fractionDigits: Int, totalDigits: Int, roundingMode: RoundingMode.Value): String = {
    // The Scala enumeration ids line up with Java's legacy rounding constants, so valueOf(id)
    // picks the same mode, for example HALF_UP with id 4.
    val mode = java.math.RoundingMode.valueOf(roundingMode.id)
    val scaled = if (fractionDigits >= 0) decimal.setScale(fractionDigits, mode) else decimal
    // Example: 123.456 with fractionDigits 2 becomes 123.46, which has precision 5. With
    // totalDigits 4 it is then rounded to 123.5.
    val rounded = if (totalDigits > 0 && scaled.precision > totalDigits) scaled.round(new MathContext(totalDigits, mode)) else scaled
    rounded.toPlainString
  }

  def formatDouble(value: Double, fractionDigits: Int, totalDigits: Int, roundingMode: RoundingMode.Value): String =
    formatDecimal(java.math.BigDecimal.valueOf(value), fractionDigits, totalDigits, roundingMode)

  def formatFloat(value: Float, fractionDigits: Int, totalDigits: Int, roundingMode: RoundingMode.Value): String =
    // Going through toString keeps the short decimal form of the float, so 0.1f becomes 0.1 rather
    // than the float's exact binary value.
    formatDecimal(new java.math.BigDecimal(value.toString), fractionDigits, totalDigits, roundingMode)

  def formatLong(value: Long): String = String.valueOf(value)

  def formatInt(value: Int): String = String.valueOf(value)
}
