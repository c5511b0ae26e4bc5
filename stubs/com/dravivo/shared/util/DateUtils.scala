// Host stand-in: date parsing and formatting of the host (see README, "Host stand-in").
package com.dravivo.shared.util

import java.text.SimpleDateFormat
import java.util.{Date, TimeZone}

import com.dravivo.basis.util.DataType

object DateUtils {
  /** Parses an ISO date-time or a yyyy-MM-dd date; answers null for null. */
  def parseDate(value: String): Date = if (value == null) null else DataType.parseDate(value)

  /** Formats a date with a SimpleDateFormat pattern in a time zone. */
  def convertDate(date: Date, format: String, timeZone: String): String = {
    val f = new SimpleDateFormat(format)
    f.setTimeZone(TimeZone.getTimeZone(timeZone))
    f.format(date)
  }
}
