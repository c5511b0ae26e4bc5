/*
 * Collects, in document order, the values ODataAttribute extracts between a properties start
 * element and its matching end element, and returns them as one vector. Events outside that
 * element are left to other extractors.
 */
package com.dravivo.integration.data.odata.reader

import javax.xml.stream.events.XMLEvent

import com.dravivo.integration.model.rest.ModelODataVersion

import scala.annotation.tailrec
import scala.collection.immutable

object ODataProperties {
  /** The inline count marks the prototype as OData 2/3, whose Atom names the built AtomFormat gives. */
  private val atom = AtomFormat(ModelODataVersion.ODATA3)
  import XMLEventImplicits._

  def unapply(args: (XMLEvent, Iterator[XMLEvent])): Option[immutable.Vector[String]] = args match {
    case (xmlEvent, iterator) if xmlEvent.isStartQName(atom.properties) =>
      Some(parseProperties(iterator).values.result())
    case _ => None
  }

  case class ODataPropertiesValues(values: immutable.VectorBuilder[String] =
                                     new immutable.VectorBuilder[String]())

  @tailrec
  private def parseProperties(iterator: Iterator[XMLEvent],
                              value: ODataPropertiesValues =
                              ODataPropertiesValues()): ODataPropertiesValues = {
    val next = iterator.next

    // Every event, including the closing one, is offered to ODataAttribute together with the
    // iterator. Any events that extractor consumes are therefore never seen by the end-tag check
    // below.
    ODataAttribute.unapply((next, iterator)).foreach(value.values += _)

    if (next.isEndQName(atom.properties)) value
    else parseProperties(iterator, value)
  }
}
