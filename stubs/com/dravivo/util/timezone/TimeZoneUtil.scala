// Host stand-in: time zones of the host (see README, "Host stand-in").
package com.dravivo.util.timezone

import java.util.TimeZone

object TimeZoneUtil {
  def utcTimeZone(): TimeZone = TimeZone.getTimeZone("UTC")
}
