// Host stand-in: date parsing and formatting (see README, "Host stand-in").
package com.dravivo.shared.util

import java.text.SimpleDateFormat
import java.util.{Date, TimeZone}

import com.dravivo.basis.util.DataType

object DateUtils {
  def convertDate(date: Date, format: String, timeZone: String): String = {
    val dateFormat = new SimpleDateFormat(format)
    dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone))
    dateFormat.format(date)
  }

  def parseDate(date: String): Date = DataType.parseDate(date)
}
