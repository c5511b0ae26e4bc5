// Host stand-in: date parsing and formatting (see README, "Host stand-in").
package com.dravivo.shared.util

import java.text.SimpleDateFormat
import java.util.{Date, TimeZone}

import com.dravivo.basis.util.DataType

object DateUtils {
  val YYYY_MM_DD_T_HH_MM_SS_SSS_Z = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

  def convertDate(date: Date, format: String, timeZone: String): String = {
    val dateFormat = new SimpleDateFormat(format)
    dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone))
    dateFormat.format(date)
  }

  def parseDate(date: String): Date = DataType.parseDate(date)
}
