// Host stand-in: date formatting of the older core API (see README, "Host stand-in").
package com.dravivo.core.util

import java.text.SimpleDateFormat
import java.util.{Date, TimeZone}

object DataType {
  /** The date in the given pattern and time zone. */
  def convertDate(date: Date, pattern: String, timeZone: String): String = {
    val format = new SimpleDateFormat(pattern)
    format.setTimeZone(TimeZone.getTimeZone(timeZone))
    format.format(date)
  }
}
