// Host stand-in: date conversions (see README, "Host stand-in").
package com.dravivo.shared.util

import java.text.SimpleDateFormat
import java.util.{Date, TimeZone}

object DateUtils {
  def convertDate(date: Date, format: String, timeZone: String): String = {
    val formatter = new SimpleDateFormat(format)
    formatter.setTimeZone(TimeZone.getTimeZone(timeZone))
    formatter.format(date)
  }

  /** Parses an ISO date-time (with zone, or in UTC without one); null when it is none. */
  def parseDate(text: String): Date =
    scala.util.Try(Date.from(java.time.OffsetDateTime.parse(text).toInstant))
      .orElse(scala.util.Try(Date.from(java.time.LocalDateTime.parse(text).toInstant(java.time.ZoneOffset.UTC))))
      .getOrElse(null)
}
