package com.dravivo.integration.data.odata.reader

import javax.xml.stream.events.XMLEvent
import scala.annotation.tailrec
import scala.collection.immutable.VectorBuilder

import com.dravivo.integration.model.rest.ModelODataVersion
import XMLEventImplicits._

/**
  * Parses a single row (entry) of the feed
  */
object ODataEntry {
  /** The inline count marks the prototype as OData 2/3, whose Atom names the built AtomFormat gives. */
  private val atom = AtomFormat(ModelODataVersion.ODATA3)
  case class ODataEntry(rows: VectorBuilder[String])

  def unapply(args: (XMLEvent, Iterator[XMLEvent])): Option[Vector[String]] = {
    val (xmlEvent, iterator) = args
    if (xmlEvent.isStartQName(atom.entry)) Some(parseEntry(iterator).rows.result()) else None
  }

  @tailrec
  private def parseEntry(iterator: Iterator[XMLEvent],
    entry : ODataEntry = ODataEntry(new VectorBuilder[String])): ODataEntry = {

    val currentElement = iterator.next()
    // Properties may consume more events from the same iterator; their values are appended in
    // document order.
    ODataProperties.unapply((currentElement, iterator)).foreach{values => entry.rows ++= values}
    // Stops at the entry's closing tag; an entry without properties yields an empty vector.
    if (currentElement.isEndQName(atom.entry)) entry else parseEntry(iterator, entry)
  }
}
