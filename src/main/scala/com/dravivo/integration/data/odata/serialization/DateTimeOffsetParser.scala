package com.dravivo.integration.data.odata.serialization

import java.time.Instant
import java.time.format.DateTimeFormatter

import scala.util.Try

object DateTimeOffsetParser {
  // These regular expressions follow the OData grammar rather than plain ISO 8601.
  // Only millisecond precision is accepted for the fractional seconds.
  val year = "-?0[0-9]{3}|[1-9][0-9]{3,}"
  val month = "0[1-9]|1[0-2]"
  val day = "0[1-9]|[12][0-9]|3[01]"
  val yearMonthDay = s"($year)-($month)-($day)"
  val hour = "[01][0-9]|2[0-3]"
  val zeroTo59 = "[0-5][0-9]"
  val fractionalSecondsPrecision3 = "[0-9]{1,3}"
  /**
   * Accepts "%2B" as the URL-encoded form of "+", because the input is taken as it appears in the
   * content.
   */
  val signPattern = "\\+|%2B|\\-"
  val dateTimeOffsetMillisecondPrecisionExpr = raw"($yearMonthDay)T($hour):($zeroTo59)(:$zeroTo59(\.$fractionalSecondsPrecision3)?)?(Z|(($signPattern)($hour):($zeroTo59)))".r

  /**
    * Parses a DateTimeOffset as used by the OData standard. It is important to note that the OData standard differs
    * from the ISO8601 standard in that OData allows a signed year without restrictions.
    * @param input The representation of the input string is that of the content, e.g. with URL encoding.
    */
  def parse(input: String): Option[Long] = {
    // The pattern enforces the OData shape first, e.g. at most three fraction digits; dates it
    // admits but Java rejects, such as 2021-02-31, still yield None through Try.
    if (dateTimeOffsetMillisecondPrecisionExpr.matches(input)) {
      // Matches regardless of using Z or (+|-)(hh):(mm) as offset; Java can deal with both representations
      Try(DateTimeFormatter.ISO_ZONED_DATE_TIME.parse(input.replace("%2B", "+")))
        .map(Instant.from(_).toEpochMilli)
        .toOption
    } else {
      None
    }
  }
}
