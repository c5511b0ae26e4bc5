package com.dravivo.integration.util

import java.net.{URLDecoder, URLEncoder}
import java.nio.charset.StandardCharsets

object StringUtil {
  implicit class RichString(val s: String) extends AnyVal {
    /** "a_b_c" split on '_' gives ("a", Some("b_c")); without the char, (s, None). */
    def splitOnFirst(c: Char): (String, Option[String]) = s.indexOf(c.toInt) match {
      case -1 => (s, None)
      case i => (s.substring(0, i), Some(s.substring(i + 1)))
    }

    def splitOnLast(c: Char): (String, Option[String]) = s.lastIndexOf(c.toInt) match {
      case -1 => (s, None)
      case i => (s.substring(0, i), Some(s.substring(i + 1)))
    }

    /** None for null or empty. */
    def toOption: Option[String] = Option(s).filter(_.nonEmpty)

    def isNullOrEmpty: Boolean = s == null || s.isEmpty

    def toDecodedUrl: String = URLDecoder.decode(s, StandardCharsets.UTF_8)

    /** The bytes that Base64 text stands for. */
    def toDecodedBase64Stream: java.io.InputStream = new java.io.ByteArrayInputStream(java.util.Base64.getMimeDecoder.decode(s))

    /** URL-encoded, a space as %20. */
    def encodedUrl: String = URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20")
  }
}
