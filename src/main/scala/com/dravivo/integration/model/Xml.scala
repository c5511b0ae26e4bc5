/*
 * Builds XML as lazy sequences of Alpakka ParseEvents through a small immutable builder DSL. Each
 * element is a StartElement plus a child event iterator that ends with its EndElement. The rich
 * wrapper's methods return a fresh element that reuses that iterator, so
 * elem("a").attribute("x","1").elems(content("t")) emits StartElement a with x=1, Characters t,
 * then EndElement a. Containers splice several nodes in without a wrapping tag, and the empty
 * element emits nothing. Iterators are single-pass, so each built tree should be read once.
 */
package com.dravivo.integration.model

import akka.stream.alpakka.xml._

object Xml {

  sealed trait Xml {
    def iterator(): Iterator[ParseEvent]
  }

  sealed trait XmlStartElement extends Xml {
    private[Xml] val startElement: StartElement

    private[Xml] val childIterator: Iterator[ParseEvent]

    /**
     * Lazy, so the start event is joined to the children only when first read. Copies made by the
     * builder methods share the same childIterator, so reading any one of them exhausts the
     * children for the others.
     */
    override lazy val iterator: Iterator[ParseEvent] = Iterator(startElement) ++ childIterator
  }

  sealed trait XmlContainer extends Xml

  sealed trait XmlEmptyElement extends Xml {
    /**
     * Emits no events at all, so it can stand wherever an Xml value is required but nothing should
     * be written.
     */
    override val iterator: Iterator[ParseEvent] = Iterator()
  }

  sealed trait XmlCharacters extends Xml {
    private[Xml] val element: Characters

    override lazy val iterator: Iterator[ParseEvent] = Iterator(element)
  }

  private object XmlConstructor {
    def apply(se: StartElement, it: Iterator[ParseEvent]): XmlStartElement = new XmlStartElement {
      override val startElement: StartElement = se
      override val childIterator: Iterator[ParseEvent] = it
    }

    def apply(): XmlEmptyElement = new XmlEmptyElement {}

    def apply(value: String): XmlCharacters = new XmlCharacters {
      override val element: Characters = Characters(value)
    }

    def apply(xmls: Iterator[Xml]): XmlContainer = new XmlContainer {
      // Concatenates the children's events in order with no tag of its own; flatMap reaches each
      // child only when the previous one is drained.
      override val iterator: Iterator[ParseEvent] = xmls.flatMap(_.iterator)
    }
  }

  final implicit class RichXmlStartElement(val element: XmlStartElement) extends AnyVal {
    private def startElement: StartElement = element.startElement

    private def childIterator: Iterator[ParseEvent] = element.childIterator

    def attribute(name: String, value: String): XmlStartElement = {
      // A null value returns the element unchanged, so optional attributes can be passed without
      // checks.
      Option(value) match {
        case Some(_) =>
          XmlConstructor(
            startElement.copy(
              attributesList = startElement.attributesList :+ Attribute(name, value)
            ),
            childIterator
          )
        case None => element
      }
    }

    def attribute(name: String, value: String, prefix: String): XmlStartElement = {
      Option(value) match {
        case Some(_) =>
          // The prefix fills both the attribute's prefix and its namespace fields.
          XmlConstructor(
            startElement.copy(attributesList = startElement.attributesList :+ Attribute(name, value, Some(prefix), Some(prefix))),
            childIterator
          )
        case None => element
      }
    }

    def namespace(name: String, prefix: String): XmlStartElement = {
      XmlConstructor(
        startElement.copy(
          namespaceCtx = startElement.namespaceCtx :+ Namespace(name, Some(prefix))
        ),
        childIterator
      )
    }

    def namespace(name: String): XmlStartElement = {
      XmlConstructor(
        startElement.copy(
          namespaceCtx = startElement.namespaceCtx :+ Namespace(name)
        ),
        childIterator
      )
    }

    def elems(elements: Xml*): XmlStartElement = {
      elems(elements.toIterator)
    }

    def elems(elements: Iterator[Xml]): XmlStartElement = {
      val newChildEvents = elements.flatMap(_.iterator)
      // the new children come before the existing child events, which end with the closing tag
      XmlConstructor(
        startElement,
        newChildEvents ++ childIterator
      )
    }
  }

  def elem(name: String): XmlStartElement =
    // The child iterator starts with only the closing tag, which is why later children are placed
    // before it in elems.
    XmlConstructor(StartElement(name), Iterator(EndElement(name)))

  def elem(name: String, prefix: String): XmlStartElement = {
    // The end tag carries only the local name, not the prefix.
    XmlConstructor(
      StartElement(name, prefix = Some(prefix), namespace = Some(prefix)),
      Iterator(EndElement(name))
    )
  }

  def emptyElem: XmlEmptyElement = XmlConstructor()

  def content(value: String): XmlCharacters = XmlConstructor.apply(value)

  def elems(xmls: Iterator[Xml]): XmlContainer = XmlConstructor.apply(xmls)

  def elems(xmls: Xml*): XmlContainer = XmlConstructor.apply(xmls.toIterator)

}
