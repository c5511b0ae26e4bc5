/*
 * Extracts the inline count from a feed's event stream. On the count start element it reads
 * forward to the matching end element and returns the parsed number, or None if no text came
 * before that end element.
 */
package com.dravivo.integration.data.odata.reader

import javax.xml.stream.events.XMLEvent

import com.dravivo.integration.model.rest.ModelODataVersion

import scala.annotation.tailrec

object ODataInlineCount {
  /** The inline count marks the prototype as OData 2/3, whose Atom names the built AtomFormat gives. */
  private val atom = AtomFormat(ModelODataVersion.ODATA3)
  import XMLEventImplicits._

  def unapply(arg: (XMLEvent, Iterator[XMLEvent])): Option[Long] = arg match {
    case (xmlEvent, iterator) if xmlEvent.isStartQName(atom.count) =>
      parseInlineCount(iterator)
    case _ => None
  }

  @tailrec
  private def parseInlineCount(iterator: Iterator[XMLEvent], count: Option[Long] = None): Option[Long] = {
    val next = iterator.next

    // Each text event overwrites the count, so the last text before the end tag is returned.
    // Non-numeric text throws NumberFormatException.
    if (next.isCharacters) parseInlineCount(iterator, Some(next.asCharacters.getData.toLong))
    else if (next.isEndQName(atom.count)) count
    else parseInlineCount(iterator, count)
  }
}
