/*
 * Streams an Atom XML feed with StAX into a lazy iterator of feed tags: the total count, each
 * entry with its properties and titled inline links, and the next-page href. Elements are matched
 * by comparing their QNames with those AtomFormat supplies for the OData version. Entry parsing
 * pulls further events from the same reader the iterator walks, so each entry is fully consumed
 * before the iterator resumes after its end tag.
 */
package com.dravivo.integration.data.odata.reader

import com.dravivo.integration.model.rest.ModelODataVersion
import java.io.InputStream
import javax.xml.namespace.QName
import javax.xml.stream.{XMLInputFactory, XMLEventReader}
import javax.xml.stream.events.{EndElement => XMLEndElement, StartElement => XMLStartElement}
import scala.annotation.tailrec
import scala.jdk.CollectionConverters._

private object StartElement {
  def unapply(element: XMLStartElement): Option[QName] = Some(element.getName)
}

private object EndElement {
  def unapply(element: XMLEndElement): Option[QName] = Some(element.getName)
}

/**
 * Yields the href only for a link whose rel is exactly next and which has an href; a link lacking
 * either gives None.
 */
private object NextPageLink {
  def unapply(element: XMLStartElement)(implicit atomFormat: AtomFormat): Option[String] =
    element match {
      case StartElement(atomFormat.link) =>
        for { rel <- Option(element.getAttributeByName(atomFormat.rel)) if rel.getValue == "next"
              href <- Option(element.getAttributeByName(atomFormat.href))
        } yield href.getValue
      case _ => None
    }
}

class AtomFeedParser(oDataVersion: ModelODataVersion) extends FeedParser {

  implicit val atomFormat: AtomFormat = AtomFormat(oDataVersion)

  /**
   * The iterator is lazy, so the stream must stay open until it is drained. Top-level elements
   * that match none of these cases are dropped by collect. Links inside an entry never reach
   * NextPageLink, because parseEntry has already consumed them.
   */
  def parse(stream: InputStream): Iterator[FeedTag] = {
    val xmlInputFactory = XMLInputFactory.newInstance()
    // With these settings the reader resolves neither DTDs nor external entities.
    xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false)
    xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
    val xmlEventReader  = xmlInputFactory.createXMLEventReader(stream)
    xmlEventReader.asScala.collect {
      case StartElement(atomFormat.count) =>
        // getElementText reads up to the count's end tag, and text that is not a whole number
        // throws.
        FeedCount(xmlEventReader.getElementText.trim.toLong)
      case StartElement(atomFormat.entry) =>
        parseEntry(xmlEventReader)
      case NextPageLink(href) =>
        NextLink(href)
    }
  }

  @tailrec
  private def parseEntry(reader:           XMLEventReader,
                         entityProperties: Vector[EntryProperty] = Vector(),
                         links:            Map[String, Vector[FeedEntry]] = Map()): FeedEntry = {
    reader.nextEvent() match {
      case EndElement(atomFormat.entry) =>
        FeedEntry(entityProperties, links)

      case link@StartElement(atomFormat.link) =>
        // Links are merged with ++, so a later link with the same title replaces an earlier one.
        parseEntry(reader, entityProperties, links ++ linkEntries(link, reader))

      case StartElement(atomFormat.properties) =>
        // A properties block replaces the collected vector rather than adding to it.
        parseEntry(reader, entryProperties(reader), links)

      case _ =>
        parseEntry(reader, entityProperties, links)
    }
  }

  @tailrec
  private def parseFeed(reader: XMLEventReader, result: Vector[FeedEntry] = Vector()): Vector[FeedEntry] = {
    reader.nextEvent() match {
      case EndElement(atomFormat.feed) =>
        result

      case StartElement(atomFormat.entry) =>
        parseFeed(reader, result :+ parseEntry(reader))

      case _ =>
        parseFeed(reader, result)
    }
  }

  private def atomTitle(element: XMLStartElement): Option[String] =
    Option(element.getAttributeByName(atomFormat.title)).map(_.getValue)

  /**
   * A link is kept only when it has a title and at least one inline entry, so an untitled link
   * yields an empty map.
   */
  private def linkEntries(element: XMLStartElement, reader: XMLEventReader): Map[String, Vector[FeedEntry]] = {
    val linkTitle = atomTitle(element)
    val entries   = linkEntries(reader)

    (linkTitle, entries) match {
      case (Some(title), nonEmptyEntries) if nonEmptyEntries.nonEmpty => Map(title -> nonEmptyEntries)
      case _ => Map()
    }
  }

  @tailrec
  private def linkEntries(reader: XMLEventReader, entries: Vector[FeedEntry] = Vector()): Vector[FeedEntry] = {
    reader.nextEvent() match {
      case EndElement(atomFormat.link) =>
        entries
      // A nested feed returns its entries at once, and parseEntry's fallback case then skips the
      // link's end tag.
      case StartElement(atomFormat.feed) =>
        parseFeed(reader)
      case StartElement(atomFormat.entry) =>
        linkEntries(reader, entries :+ parseEntry(reader))
      case _ =>
        linkEntries(reader, entries)
    }
  }

  @tailrec
  private def entryProperties(reader: XMLEventReader, result: Vector[EntryProperty] = Vector()): Vector[EntryProperty] = {
    // nextTag skips whitespace and comments, and the end tag of the enclosing block stops the
    // loop.
    reader.nextTag() match {
      case element: XMLStartElement =>
        val name = element.getName.getLocalPart
        // A null flag of TRUE also counts, and such a property gets None even if it has text.
        val isNull = Option(element.getAttributeByName(atomFormat.`null`)).exists(_.getValue.toLowerCase == "true")
        // A property that starts with a nested element is a complex (object) property
        val leadingText = skipWhitespace(reader)
        val isObject = reader.peek.isStartElement

        val newResult: Vector[EntryProperty] = if (!isObject) {
          // Whitespace consumed while peeking is put back in front of the remaining text, and an
          // empty element gives Some("").
          val elementText = if (leadingText.isEmpty) reader.getElementText else readText(reader, leadingText)
          val newProperty = EntryValueProperty(name, if (isNull) None else Option(elementText))
          result :+ newProperty
        } else {
          // The object is read through to its end tag and then dropped, so only scalar properties
          // are kept.
          ignoreObjectProperty(reader)
          result
        }

        entryProperties(reader, newResult)

      case _ =>
        result
    }
  }

  @tailrec
  private def skipWhitespace(reader: XMLEventReader, skipped: String = ""): String =
    // Whitespace is collected so that the next event can be checked for a nested start tag.
    if (reader.peek.isCharacters && reader.peek.asCharacters.isWhiteSpace)
      skipWhitespace(reader, skipped + reader.nextEvent().asCharacters.getData)
    else skipped

  @tailrec
  private def readText(reader: XMLEventReader, text: String): String = {
    val event = reader.nextEvent()
    // Comments and other events that are not text are skipped, and the first end tag ends the
    // text.
    if (event.isEndElement) text
    else readText(reader, if (event.isCharacters) text + event.asCharacters.getData else text)
  }

  // Consumes the nested properties of an object property; the result is discarded by the caller
  private def ignoreObjectProperty(reader: XMLEventReader): Vector[EntryProperty] = {
    entryProperties(reader)
  }

}
