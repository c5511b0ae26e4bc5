package com.dravivo.integration.util

import java.io.{ByteArrayInputStream, InputStream}
import java.net.URI
import java.util.Base64

object StringUtil {

  implicit class RichString(val string: String) extends AnyVal {

    def isNullOrEmpty: Boolean = string == null || string.isEmpty

    /** None for null or the empty string. */
    def toOption: Option[String] = Option(string).filter(_.nonEmpty)

    /** The part after the last separator, or the whole string without one: "a.b.c" gives "c". */
    def splitTakeLast(separator: String): String = string.lastIndexOf(separator) match {
      case -1 => string
      case i => string.substring(i + separator.length)
    }

    def splitTakeLast(separator: Char): String = splitTakeLast(separator.toString)

    /** "a/b/c" split on '/' gives ("a", Some("b/c")); without the separator the rest is None. */
    def splitOnFirst(separator: Char): (String, Option[String]) = string.indexOf(separator) match {
      case -1 => (string, None)
      case i => (string.substring(0, i), Some(string.substring(i + 1)))
    }

    /** Replaces each key literally by its value. */
    def replace(replacements: Map[String, String]): String =
      replacements.foldLeft(string) { case (s, (from, to)) => s.replace(from, to) }

    /** Joins two URL parts with exactly one slash between them. */
    def concatUrl(other: String): String = string.stripSuffix("/") + "/" + other.stripPrefix("/")

    def toUri: URI = new URI(string)

    def toDecodedBase64Stream: InputStream = new ByteArrayInputStream(Base64.getMimeDecoder.decode(string))
  }
}
