package com.dravivo.integration.util

import java.io.{ByteArrayInputStream, InputStream}
import java.nio.charset.StandardCharsets

object StringUtil {

  implicit class RichString(val string: String) extends AnyVal {
    def isNullOrEmpty: Boolean = string == null || string.isEmpty

    /**
     * None for null or empty.
     */
    def toOption: Option[String] = Option(string).filter(_.nonEmpty)

    def toInputStream: InputStream = new ByteArrayInputStream(string.getBytes(StandardCharsets.UTF_8))

    def toByteArray: Array[Byte] = string.getBytes(StandardCharsets.UTF_8)

    /**
     * The bytes of Base64 text, with line breaks allowed.
     */
    def toDecodedBase64Stream: InputStream = new ByteArrayInputStream(toDecodedBase64Bytes)

    def toDecodedBase64Bytes: Array[Byte] = java.util.Base64.getMimeDecoder.decode(string)

    /**
     * The part after the last separator; the whole string when there is none.
     */
    def splitTakeLast(separator: Char): String = string.substring(string.lastIndexOf(separator) + 1)

    def splitTakeLast(separator: String): String = {
      val index = string.lastIndexOf(separator)
      if (index < 0) string else string.substring(index + separator.length)
    }

    /**
     * The parts before and after the last separator; the whole string and None when there is none.
     */
    def splitTakeLast2(separator: Char): (String, Option[String]) = splitOnLast(separator)

    def splitOnLast(separator: Char): (String, Option[String]) = splitAt(string.lastIndexOf(separator))

    def splitOnFirst(separator: Char): (String, Option[String]) = splitAt(string.indexOf(separator))

    /**
     * The part before the last separator; empty when there is none.
     */
    def removeAfterLast(separator: Char): String = string.lastIndexOf(separator) match {
      case -1 => ""
      case index => string.substring(0, index)
    }

    /**
     * Escapes the characters that separate the steps, types and namespaces of a mapping path.
     */
    def pathEncode: String =
      string.replace("%", "%25").replace("|", "%7C").replace("^", "%5E").replace(":", "%3A")

    def pathDecode: String =
      string.replace("%7C", "|").replace("%5E", "^").replace("%3A", ":").replace("%25", "%")

    private def splitAt(index: Int): (String, Option[String]) =
      if (index < 0) (string, None) else (string.substring(0, index), Some(string.substring(index + 1)))

    /** Replaces each key literally by its value. */
    def replace(replacements: Map[String, String]): String =
      replacements.foldLeft(string) { case (s, (from, to)) => s.replace(from, to) }

    /** Joins two URL parts with exactly one slash between them. */
    def concatUrl(other: String): String = string.stripSuffix("/") + "/" + other.stripPrefix("/")

    def toUri: java.net.URI = new java.net.URI(string)

    /** URL-encoded, a space as %20. */
    def encodedUrl: String = java.net.URLEncoder.encode(string, StandardCharsets.UTF_8).replace("+", "%20")

    def toDecodedUrl: String = java.net.URLDecoder.decode(string, StandardCharsets.UTF_8)
  }
}
