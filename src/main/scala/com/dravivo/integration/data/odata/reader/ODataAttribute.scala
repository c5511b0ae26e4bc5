package com.dravivo.integration.data.odata.reader

import javax.xml.stream.events.XMLEvent
import scala.annotation.tailrec

import com.dravivo.integration.model.rest.ModelODataVersion
import XMLEventImplicits._

/**
  * Parses the text content of a single property element
  */
object ODataAttribute {
  /** The inline count marks the prototype as OData 2/3, whose Atom names the built AtomFormat gives. */
  private val atom = AtomFormat(ModelODataVersion.ODATA3)
  case class ODataAttributeValue(value: String = "")

  def unapply(arg: (XMLEvent, Iterator[XMLEvent])): Option[String] = {
    val (xmlEvent: XMLEvent, iterator: Iterator[XMLEvent]) = arg
    if (xmlEvent.isStartElement && !xmlEvent.isEndQName(atom.properties)) Some(parseElement(iterator).value) else None
  }

  @tailrec
  private def parseElement(iterator: Iterator[XMLEvent],
    value: ODataAttributeValue = ODataAttributeValue()): ODataAttributeValue = {

    // Throws if the stream ends before a closing element is reached.
    val next = iterator.next()

    // Text may arrive as several character events, so they are joined; other events are skipped
    // until the first end element, and an empty element yields "".
    if (next.isCharacters) {
      parseElement(iterator, ODataAttributeValue(value.value + next.asCharacters().getData))
    } else if (next.isEndElement) {
      value
    } else parseElement(iterator, value)
  }
}
