// Host stand-in: time zones (see README, "Host stand-in").
package com.dravivo.util.timezone

import java.util.TimeZone

object TimeZoneUtil {
  def utcTimeZone(): TimeZone = TimeZone.getTimeZone("UTC")
  def getUTCTimeZone(): TimeZone = utcTimeZone()
}
