/*
 * Serializes an OData entry or feed as an Atom XML document and streams it into a caller-supplied
 * Writer. The public apply overloads build an Xml element tree with toXml or toFeedXml, which call
 * each other for inline content and use links and contentElem for nested parts. write then adds
 * the Atom, d and m namespaces and xml:base, and frames the tree with document start and end
 * events. It runs those events through StreamingXmlWriter on the object's shared ActorSystem and
 * blocks until all text is written.
 */
package com.dravivo.integration.rest.odata.representation

import java.io.Writer

import akka.actor.ActorSystem
import akka.http.scaladsl.model.MediaTypes._
import akka.stream.ActorMaterializer
import akka.stream.alpakka.xml.{EndDocument, ParseEvent, StartDocument}
import akka.stream.scaladsl.{Flow, Keep, Sink, Source}
import com.dravivo.integration.model.Xml
import com.dravivo.integration.xml.XmlNamespaces._
import com.dravivo.integration.xml.{IllegalCharPolicy, StreamingXmlWriter}

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.language.postfixOps

object XmlRepresentation {
  /**
   * Created on first use of the object and shared by every call, so concurrent calls run their
   * streams on the same actor system.
   */
  private implicit val system = ActorSystem("XmlRepresentation")
  private implicit val materializer = ActorMaterializer()

  def apply(entry: Entry, baseServiceUri: String, writer: Writer, policy: IllegalCharPolicy): Unit = {
    write(toXml(entry), baseServiceUri, writer, policy)
  }

  def apply(feed: Feed, baseServiceUri: String, writer: Writer, policy: IllegalCharPolicy): Unit = {
    write(toFeedXml(feed), baseServiceUri, writer, policy)
  }

  private def write(xml: Xml.XmlStartElement, baseServiceUri: String, writer: Writer, policy: IllegalCharPolicy): Unit = {
    val xmlIterator = xml
      .namespace(ATOM_NAMESPACE)
      .namespace(DATASERVICES_NAMESPACE, "d")
      .namespace(DATASERVICES_METADATA_NAMESPACE, "m")
      .attribute("base", baseServiceUri, "xml")
      .iterator

    // The parse-event stream needs explicit StartDocument and EndDocument around the element
    // events to form a complete document.
    val result: Iterator[akka.stream.alpakka.xml.ParseEvent] = Iterator.single(StartDocument) ++
      xmlIterator ++
      Iterator.single(EndDocument)

    val flow = Flow[ParseEvent]
      .via(StreamingXmlWriter.newWriter(policy))
      .map(_.utf8String)
      .toMat(Sink.foreach(writer.write))(Keep.right)

    // Blocks the calling thread; a stream failure is rethrown here, and a TimeoutException is
    // thrown after 24 hours.
    Await.result(Source.fromIterator(() => result).runWith(flow), 24 hours)
  }

  private def toFeedXml(feed: Feed) = {
    // With no inline count, Xml.emptyElem fills the count slot instead of an m:count element.
    val count: Xml.XmlStartElement = feed.count.fold(Xml.emptyElem) {
      inlineCount => Xml.elem("count", "m")
        .elems(Xml.content(inlineCount.toString))
    }

    Xml.elem("feed").elems(count,
      Xml.elem("id").elems(Xml.content(feed.id)),
      Xml.elem("title").elems(Xml.content(feed.title)),
      Xml.elem("updated").elems(Xml.content(feed.updateDate)),
      Xml.elem("link")
        .attribute("rel", "self")
        .attribute("title", feed.title)
        .attribute("href", feed.href),
      Xml.elems(feed.entries.zipWithIndex.map { case (e, currentIndex) => {
        val entity = toXml(e)
        // The "next" link follows the last entry of a full page
        feed.nextPageInfo match {
          // With pageSize 20, the link goes after the entry at index 19; a page of 19 or fewer
          // entries gets no next link.
          case Some((linkText, pageSize)) if pageSize == currentIndex + 1 =>
            Xml.elems(entity, links(Link("next", None, None, linkText)))
          case _ => entity
        }
      }
      })
    )
  }

  private def toXml(entry: Entry) = {
    Xml.elem("entry")
      .elems(
        Xml.elem("id").elems(Xml.content(entry.id)),
        Xml.elem("category")
          .attribute("scheme", DATASERVICES_SCHEME_NAMESPACE)
          .attribute("term", entry.term),
        Xml.elems(entry.links.map(links)),
        Xml.elem("title"),
        Xml.elem("updated").elems(Xml.content(entry.updateDate)),
        contentElem(entry.content)
      )
  }

  private def links(links: Link) = {
    // An absent type or title becomes null before being passed to attribute.
    val linkType = links.feedType.orNull
    val linkTitle = links.title.orNull

    val link1: Xml.XmlStartElement = Xml.elem("link")
      .attribute("rel", links.rel)
      .attribute("type", linkType)
      .attribute("title", linkTitle)
      .attribute("href", links.href)

    links.inlineContent match {
      case None => link1
      case Some(content) => link1
        .elems(
          Xml.elem("inline", "m").elems(
            content.fold(toFeedXml, toXml)
          )
        )
    }
  }

  /**
   * The properties iterator is read once while the element is built.
   */
  private def contentElem(properties: Iterator[Property]) = {
    Xml.elem("content")
      .attribute("type", `application/xml`.value)
      .elems(
        Xml.elem("properties", "m").elems(properties.map { property =>
          property.value match {
            case Some(value) => Xml.elem(property.label, "d")
              .attribute("type", property.edmType, "m")
              .elems(Xml.content(value))
            // A missing value becomes an empty element marked m:null="true" rather than empty
            // text.
            case None => Xml.elem(property.label, "d")
              .attribute("type", property.edmType, "m")
              .attribute("null", "true", "m")
          }
        })
      )
  }
}
