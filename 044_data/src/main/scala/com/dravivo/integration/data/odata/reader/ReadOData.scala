/*
 * Parses an XML OData feed from a Reader into an ODataFeed of string rows and an optional count.
 * getFeed walks the StAX events once, offering each event, together with the shared iterator, to
 * the ODataEntry and ODataInlineCount extractors. A matching extractor consumes its element's
 * remaining events, so the loop resumes after that element.
 */
package com.dravivo.integration.data.odata.reader

import java.io.Reader

import com.dravivo.integration.data.odata.ODataFeed

import javax.xml.stream.XMLInputFactory
import javax.xml.stream.events.XMLEvent

import scala.annotation.tailrec
import scala.collection.JavaConverters._
import scala.collection.immutable

object ReadOData {
  def apply(reader: Reader): ODataFeed = {
    val xmlInputFactory = XMLInputFactory.newInstance
    // Do not resolve DTDs or external entities from the input
    xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false)
    xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
    val xmlEvents = xmlInputFactory.createXMLEventReader(reader).asScala

    val feed = getFeed(xmlEvents)

    ODataFeed(feed.rows.result(), feed.count)
  }

  case class FeedAccumulator(count: Option[Long] = None,
                             rows: immutable.VectorBuilder[immutable.Vector[String]] =
                             new immutable.VectorBuilder[immutable.Vector[String]]())

  @tailrec
  private def getFeed(iterator: Iterator[XMLEvent],
                      accumulator: FeedAccumulator = FeedAccumulator()): FeedAccumulator = {
    if (iterator.hasNext) {
      // Entry rows are appended to the one shared builder. A count builds a new accumulator that
      // keeps those rows, so a later count replaces an earlier one.
      val nextAccumulator = (iterator.next(), iterator) match {
        case ODataEntry(row) =>
          accumulator.rows += row
          accumulator
        case ODataInlineCount(count) =>
          FeedAccumulator(Some(count), accumulator.rows)
        case _ => accumulator
      }

      getFeed(iterator, nextAccumulator)
    } else {
      accumulator
    }
  }
}
