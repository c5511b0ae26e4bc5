/*
 * Adds, through an implicit conversion, helpers that keep the last parts of a string split on a
 * separator.
 */
package com.dravivo.integration.xmlexporter

import org.apache.commons.lang3.StringUtils

object StringUtil {
  implicit def richString(s: String): RichString = new RichString(s)

  class RichString(s: String) {
    def splitTakeLast(splitter: String): String = {
      val lastIndex = s.lastIndexOf(splitter)
      // Without the splitter, lastIndexOf gives -1 and the whole string returns; "a.b.c" with "."
      // gives "c".
      s.substring(lastIndex + 1)
    }

    def splitTakeLast2(splitter: String): (String, String) = {
      // StringUtils.split drops empty tokens, so an empty or separator-only string falls into case
      // 0.
      val splitValues = StringUtils.split(s, splitter)
      splitValues.length match {
        case 0 => (s, null)
        case 1 => (splitValues(0), null)
        case 2 => (splitValues(0), splitValues(1))
        // Keeps the last two tokens: "a.b.c" gives ("b", "c").
        case _ => {
          // Situation when value contains the splitter
          (splitValues(splitValues.length-2), splitValues(splitValues.length-1))
        }
      }
    }
  }

}
