/*
 * Adds writeItem and writeItems to JsonGeneratorWrapper through an implicit conversion, so
 * importing this object's members lets callers pass plain values that are routed to the matching
 * typed write call. Double and Float go through shared DecimalFormat instances that always use '.'
 * as the separator.
 */
package com.dravivo.integration.rest

import java.text.{DecimalFormat, DecimalFormatSymbols}
import java.util.{Date, Locale}

import scala.language.implicitConversions
import scala.math.BigDecimal

object JsonGeneratorWrapperUtil {

  val decimalSeparator = new DecimalFormatSymbols(Locale.US)
  decimalSeparator.setDecimalSeparator('.')

  // Always outputs exactly two decimals. Used for currency.
  val currencyFormat = new DecimalFormat("##0.00", decimalSeparator)

  // Outputs at most 16 decimals.
  val decimalFormat = new DecimalFormat("##0.##", decimalSeparator)
  // The pattern alone allows two fraction digits; this widens it to 16, so 0.125 is written as
  // "0.125" and 3.0 as "3".
  decimalFormat.setMaximumFractionDigits(16)

  implicit def jsonGeneratorWrapperExtensions(generator: JsonGeneratorWrapper): JsonGeneratorWrapperExtensions =
    new JsonGeneratorWrapperExtensions(generator)

  class JsonGeneratorWrapperExtensions(generator: JsonGeneratorWrapper) {
    /**
     * Returns the same generator so calls can be chained, and callers can pass currencyFormat to
     * get fixed two-decimal output.
     */
    def writeItem(item: Any, numberFormat: DecimalFormat = decimalFormat): JsonGeneratorWrapper = {
      (item: @unchecked) match {
        case     x: String     => generator.writeString(x)
        case     x: Int        => generator.writeNumber(x)
        case     x: Long       => generator.writeNumber(x)
        // DecimalFormat is not thread-safe and these formats are shared, so each format call locks
        // the format itself; with currencyFormat, 3.0 becomes "3.00".
        case     x: Double     => generator.writeNumber(numberFormat.synchronized(numberFormat.format(x)))
        case     x: Float      => generator.writeNumber(numberFormat.synchronized(numberFormat.format(x)))
        case     x: BigDecimal => generator.writeNumber(x.bigDecimal)
        case     x: Boolean    => generator.writeBoolean(x)
        case     x: Date       => generator.writeNumber(x.getTime) // Gets milliseconds since epoch
        // A null item has no runtime class, so it must be matched here before the catch-all case.
        case null =>
          generator.writeNull()
        // Any other type, such as a collection or a Char, fails with status 500 naming its class.
        case unsupported => throw new RestException(500, s"Unsupported type in JSON serialization: '${unsupported.getClass.getName}'")
      }

      generator
    }

    /**
     * Elements always use the default decimalFormat, and nested lists fall through to the
     * unsupported case.
     */
    def writeItems(items: List[Any]): JsonGeneratorWrapper = {
      generator.writeStartArray()
      items.foreach(writeItem(_))
      generator.writeEndArray()
    }
  }
}
