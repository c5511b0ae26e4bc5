/*
 * Serializes OData entries and feeds as Atom XML into a java.io.Writer. The apply methods build an
 * Xml element tree (toXml for an entry, toFeedXml for a feed, with links and contentElem nested
 * inside) and pass it to write. write adds the Atom, data and metadata namespaces plus xml:base,
 * then streams the events through an Akka stream into the writer. Inline link content recurses
 * back into toFeedXml or toXml. Each call blocks its thread until the stream completes, and the
 * implicit ActorSystem runs that stream.
 */
package com.dravivo.integration.data.odata.serialization

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Using

import akka.actor.ActorSystem
import akka.http.scaladsl.model.{ ContentType, HttpCharsets, MediaTypes }
import akka.stream.alpakka.xml.ParseEvent
import akka.stream.scaladsl.{ Flow, Keep, Sink, Source }
import cats.syntax.show._
import com.dravivo.basis.value.PrimitiveValue
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.data.odata.query.ODataQuery
import com.dravivo.integration.data.odata.representation.ODataResponseContext
import com.dravivo.integration.data.odata.serialization.xml.{ IllegalCharPolicy, StreamingXmlWriter }
import com.dravivo.integration.data.odata.{ Entry, Feed, Link, Property }
import com.dravivo.integration.model.Xml
import com.dravivo.integration.util.{ DravivoValueUtil, ReleasableUtil }
import com.dravivo.integration.xml.XmlNamespaces._

import java.io.Writer

private[serialization] class AtomXmlSerialization(
  policy: IllegalCharPolicy
)(
  implicit actorSystem: ActorSystem
) extends ODataSerialization {

  val extraHeaders: HttpHeaders = HttpHeaders(Nil)

  def contentType(query: ODataQuery): ContentType = {
    // A single-entry query gives a type=entry parameter and anything else gives type=feed, always
    // with a UTF-8 charset.
    val specificType = if (query.isEntry) { "entry" } else { "feed" }

    MediaTypes.`application/atom+xml`.withParams(
      Map("type" -> specificType)
    ).withCharset(HttpCharsets.`UTF-8`)
  }

  def errorRepresentation: ODataErrorRepresentation = AtomXmlErrorRepresentation

  def apply(entry: Entry, responseContext: ODataResponseContext, writer: Writer): Unit = {
    write(toXml(entry, responseContext.baseServiceUri), responseContext.baseServiceUri, writer)
  }

  def apply(feed: Feed, responseContext: ODataResponseContext, writer: Writer): Unit = {
    write(toFeedXml(feed, responseContext.baseServiceUri), responseContext.baseServiceUri, writer)
  }

  private def write(xml: Xml.XmlStartElement, baseServiceUri: String, writer: Writer): Unit = {
    val xmlIterator = xml
      .namespace(ATOM_NAMESPACE)
      .namespace(DATASERVICES_NAMESPACE, "d")
      .namespace(DATASERVICES_METADATA_NAMESPACE, "m")
      .attribute("base", baseServiceUri, "xml")
      .iterator

    // The root element's events are wrapped in StartDocument and EndDocument so the streaming
    // writer receives a complete document.
    val result = Iterator.single(akka.stream.alpakka.xml.StartDocument) ++
    xmlIterator ++
    Iterator.single(akka.stream.alpakka.xml.EndDocument)

    // Events are rendered to bytes under the illegal-character policy, decoded as UTF-8 and
    // written in order; Keep.right keeps the sink's Future, so completing it means every piece has
    // been written.
    val flow = Flow[ParseEvent]
      .via(StreamingXmlWriter.newWriter(policy))
      .map(_.utf8String)
      .toMat(Sink.foreach[String](writer.write))(Keep.right)

    // Blocks for up to 24 hours; a stream failure or timeout is thrown to the caller, and the
    // writer is neither flushed nor closed here.
    Await.result(Source.fromIterator(() => result).runWith(flow), 24.hours)
  }

  private def toFeedXml(feed: Feed, baseServiceUri: String): Xml.XmlStartElement = {
    import Xml._

    def countElem(inlineCount: Long) = {
      elem("count", "m")
        .elems(
          content(inlineCount.toString))
    }

    // The m:count element appears only when the feed carries a count; otherwise an empty element
    // takes its place.
    val count = feed.count.fold[Xml](emptyElem)(countElem)

    elem("feed")
      .elems(
        count,
        elem("id")
          .elems(
            content(baseServiceUri + feed.href)),
        elem("title")
          .elems(
            content(feed.title)),
        elem("updated")
          .elems(
            content(feed.updateDate)),
        elem("link")
          .attribute("rel", "self")
          .attribute("title", feed.title)
          .attribute("href", feed.href),
        elems(feed.entries.zipWithIndex.map {
          case (e, currentIndex) =>
            val entity = toXml(e, baseServiceUri)

            feed.nextPageInfo match {
              // The next link follows the entry whose zero-based index plus one equals pageSize,
              // so pageSize 20 puts it after index 19; a feed with fewer entries than pageSize
              // gets no next link.
              case Some((linkText, pageSize)) if pageSize == currentIndex + 1 =>
                val nextLink = Link("next", None, None, linkText)
                elems(entity, links(nextLink, baseServiceUri))
              case _ =>
                entity
            }
        }))
  }

  private def toXml(entry: Entry, baseServiceUri: String): Xml.XmlStartElement = {
    import Xml._

    elem("entry")
      .elems(
        elem("id")
          .elems(
            content(baseServiceUri + entry.entryPath)),
        elem("category")
          .attribute("scheme", DATASERVICES_SCHEME_NAMESPACE)
          .attribute("term", entry.term),
        elems(entry.links.map(l => links(l, baseServiceUri))),
        elem("title"),
        elem("updated")
          .elems(content(entry.updateDate)),
        contentElem(entry.content))
  }

  private def links(link: Link, baseServiceUri: String): Xml.XmlStartElement = {
    import Xml._

    link match {
      case Link(rel, feedType, title, href, inlineContent) =>
        val linkElement = elem("link")
          .attribute("rel", rel)
          .attribute("type", feedType.orNull)
          .attribute("title", title.orNull)
          .attribute("href", href)

        inlineContent match {
          case None => linkElement
          // Inline content folds to a nested feed on its left side and a nested entry on its
          // right, so nesting depth follows the data.
          case Some(content) =>
            linkElement.elems(
              elem("inline", "m")
                .elems(
                  content.fold(
                    toFeedXml(_, baseServiceUri),
                    toXml(_, baseServiceUri))))
        }
    }
  }

  /**
   * The properties iterator is consumed once, while the element tree is mapped.
   */
  private def contentElem(properties: Iterator[Property]): Xml.XmlStartElement = {
    import Xml._

    elem("content")
      .attribute("type", MediaTypes.`application/xml`.value)
      .elems(
        elem("properties", "m")
          .elems(properties.map {
            case Property(edmType, Some(value), name) =>
              elem(name, "d")
                .attribute("type", edmType.show, "m")
                .elems(
                  content(contentToString(value)))
            // A property without a value keeps its type and gets m:null="true" with no text
            // content.
            case Property(edmType, None, name) =>
              elem(name, "d")
                .attribute("type", edmType.show, "m")
                .attribute("null", "true", "m")
          }))
  }

  private def contentToString(value: PrimitiveValue): String = {
    import DravivoValueUtil._
    import ReleasableUtil._

    // The Releasable instance from ReleasableUtil frees the value after mkString has produced the
    // string.
    Using.resource(Some(value))(_ => value.mkString)
  }

}
