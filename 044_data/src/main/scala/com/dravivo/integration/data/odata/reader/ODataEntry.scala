package com.dravivo.integration.data.odata.reader

import javax.xml.stream.events.XMLEvent
import scala.annotation.tailrec
import scala.collection.immutable.VectorBuilder

import AtomFormat._
import XMLEventImplicits._

/**
  * Parses a single row (entry) of the feed
  */
object ODataEntry {
  case class ODataEntry(rows: VectorBuilder[String])

  def unapply(args: (XMLEvent, Iterator[XMLEvent])): Option[Vector[String]] = {
    val (xmlEvent, iterator) = args
    if (xmlEvent.isStartQName(Entry)) Some(parseEntry(iterator).rows.result()) else None
  }

  @tailrec
  private def parseEntry(iterator: Iterator[XMLEvent],
    entry : ODataEntry = ODataEntry(new VectorBuilder[String])): ODataEntry = {

    val currentElement = iterator.next()
    // Properties may consume more events from the same iterator; their values are appended in
    // document order.
    ODataProperties.unapply((currentElement, iterator)).foreach{values => entry.rows ++= values}
    // Stops at the entry's closing tag; an entry without properties yields an empty vector.
    if (currentElement.isEndQName(Entry)) entry else parseEntry(iterator, entry)
  }
}
