package com.dravivo.integration.util

object StringUtil {

  implicit class RichString(val string: String) extends AnyVal {

    /**
     * Joins two parts of a URL with exactly one slash between them.
     */
    def concatUrl(path: String): String = string.stripSuffix("/") + "/" + path.stripPrefix("/")

    /**
     * None for a null or empty string.
     */
    def toOption: Option[String] = Option(string).filter(_.nonEmpty)
  }
}
