// Host stand-in: date formats of the shared utilities (see README, "Host stand-in").
package com.dravivo.shared.util

import java.text.SimpleDateFormat
import java.util.{Date, TimeZone}

object DateUtils {
  val YYYY_MM_DD_T_HH_MM_SS_SSS_Z = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

  /** The date in the given pattern and time zone. */
  def convertDate(date: Date, pattern: String, timeZone: String): String = {
    val format = new SimpleDateFormat(pattern)
    format.setTimeZone(TimeZone.getTimeZone(timeZone))
    format.format(date)
  }
}
