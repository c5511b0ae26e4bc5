// Host stand-in: shared utilities for dates, Base64 and streams (see README, "Host stand-in").
package com.dravivo.shared.util

import java.io.{ByteArrayInputStream, Closeable, InputStream}
import java.text.SimpleDateFormat
import java.util.{Base64, Date, TimeZone}

object DateUtils {
  val YYYY_MM_DD_T_HH_MM_SS_SSS_Z = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

  def convertDate(date: Date, format: String, timeZone: String): String = {
    val f = new SimpleDateFormat(format)
    f.setTimeZone(TimeZone.getTimeZone(timeZone))
    f.format(date)
  }

  def parseDate(value: String): Date = com.dravivo.basis.util.DataType.parseDate(value)
}

object Base64Decoder {
  def decodeAsStream(value: String): InputStream = new ByteArrayInputStream(Base64.getMimeDecoder.decode(value))
}

object IOUtils {
  def closeQuietly(c: Closeable): Unit = try { if (c != null) c.close() } catch { case _: java.io.IOException => }
}
