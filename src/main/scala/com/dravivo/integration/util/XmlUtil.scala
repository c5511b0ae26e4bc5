/*
 * Parses a string as markup for embedding in Scala XML, using a parser that rejects DOCTYPE
 * declarations, and falls back to plain text when parsing fails.
 */
package com.dravivo.integration.util

import javax.xml.parsers.{SAXParser, SAXParserFactory}

import scala.util.{Success, Try}
import scala.xml._

object XmlUtil {

  final implicit class RichElem(val elem: Elem) extends AnyVal {
    def trim: Elem = Utility.trim(elem).asInstanceOf[Elem]
  }

  // Rejects DOCTYPE declarations, so no external entities get resolved
  private def secureParser: SAXParser = {
    val factory = SAXParserFactory.newInstance()
    factory.setNamespaceAware(false)
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    factory.newSAXParser()
  }

  /**
   * The div wrapper lets bare text or several top-level elements parse. For example, "a<b>c</b>"
   * yields Text a and element b. Any failure returns the raw string as one Text node.
   */
  def asHtml(value: String): Seq[Node] = Try(XML.withSAXParser(secureParser).loadString(s"<div>$value</div>")) match {
    case Success(elem) => elem.child
    case _ => Seq(Text(value))
  }
}
