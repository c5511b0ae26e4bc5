// Host stand-in: time zones (see README, "Host stand-in").
package com.dravivo.util.timezone

import java.util.TimeZone

object TimeZoneUtil {
  def getUTCTimeZone: TimeZone = TimeZone.getTimeZone("UTC")

  def utcTimeZone(): TimeZone = getUTCTimeZone
}
