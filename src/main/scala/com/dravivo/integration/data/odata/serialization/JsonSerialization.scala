/*
 * Serializes OData 4 responses as JSON through a Jackson generator from generate, and supplies the
 * matching content type, OData-Version header and JSON error format. A feed becomes an object with
 * optional context and count fields and a value array of entries. Each entry becomes an object of
 * its primitive properties, followed by the inline content of its titled links. Inline content is
 * written by recursing into the same entry and feed writers.
 */
package com.dravivo.integration.data.odata.serialization

import java.io.Writer

import akka.http.scaladsl.model._
import com.fasterxml.jackson.core.JsonGenerator
import com.dravivo.basis.value._
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.data.odata._
import com.dravivo.integration.data.odata.query.ODataQuery
import com.dravivo.integration.data.odata.representation.ODataResponseContext

import scala.util.Using

private[serialization] class JsonSerialization(val oDataVersion: OData4Version)
    extends ODataSerialization
    with JsonSerializationBase
    with OData4Versioned {
  import ContentTypes._

  // Length of a binary stream is not known in advance
  private val unknownLength = -1

  // Field name under which the context URL is written, both in entries and in feeds
  private val contextFieldName: String = controlInformationFieldName("context")

  def contentType(query: ODataQuery): ContentType = `application/json`

  def extraHeaders: HttpHeaders =
    HttpHeaders(HttpHeaders.`OData-Version` -> oDataVersion.representation)

  def errorRepresentation: ODataErrorRepresentation = JsonErrorRepresentation

  def apply(entry: Entry, responseContext: ODataResponseContext, writer: Writer): Unit = {
    this(entry, responseContext.contextUrl, writer)
  }

  /**
   * Only this top-level call passes the context URL, so entries nested inside feeds or links are
   * written without one.
   */
  def apply(entry: Entry, contextUrl: Option[String], writer: Writer): Unit = {
    generate(writer) { g =>
      writeEntry(entry, g, contextUrl = contextUrl)
    }
  }

  private def writeEntry(entry: Entry, g: JsonGenerator, contextUrl: Option[String] = None): Unit = {
    g.writeStartObject()
    // The context field comes before any property, so it is the first field of the entry object.
    contextUrl.foreach { g.writeStringField(contextFieldName, _) }
    for (property <- entry.content) {
      g.writeFieldName(property.label)
      writePrimitive(g, property.value)
    }
    // The pattern acts as a filter, so links lacking a title or inline content are skipped
    // silently.
    for (Link(_, _, Some(title), _, Some(inlineContent)) <- entry.links) {
      inlineContent match {
        case Left(feed) =>
          // An inline feed adds its array under the link title, plus a nextLink field if it has a
          // next page.
          writeFeedFields(title, feed, g)
        case Right(entry) =>
          g.writeFieldName(title)
          writeEntry(entry, g)
      }
    }
    g.writeEndObject()
  }

  def apply(feed: Feed, responseContext: ODataResponseContext, writer: Writer): Unit = {
    generate(writer) { g =>
      g.writeStartObject()
      responseContext.contextUrl.foreach { g.writeStringField(contextFieldName, _) }
      // The count is written before the value array and is omitted when the feed has no count.
      feed.count.foreach { g.writeNumberField(controlInformationFieldName("count"), _) }
      writeFeedFields("value", feed, g)
      g.writeEndObject()
    }
  }

  private def writeFeedFields(fieldName: String, feed: Feed, g: JsonGenerator): Unit = {
    g.writeFieldName(fieldName)
    g.writeStartArray()
    for (entry <- feed.entries) {
      writeEntry(entry, g)
    }
    g.writeEndArray()
    // The nextLink is written after the closing array as a sibling field of the enclosing object;
    // only the URL of nextPageInfo is used.
    for ((nextPageUrl, _) <- feed.nextPageInfo) {
      g.writeStringField(controlInformationFieldName("nextLink"), nextPageUrl)
    }
  }

  private def writePrimitive(g: JsonGenerator, primitiveValue: Option[PrimitiveValue]): Unit = {
    primitiveValue match {
      // With length -1 Jackson base64-encodes the stream until its end, and Using closes the
      // stream even if writing fails.
      case Some(BinaryValue(v)) => Using.resource(v)(g.writeBinary(_, unknownLength))
      case Some(BooleanValue(v)) => g.writeBoolean(v)
      case Some(v: DateTimeValue) => g.writeString(v.toString)
      case Some(DecimalValue(v)) => g.writeNumber(v)
      case Some(EnumerationValue(v)) => g.writeString(v.getIdentifier)
      case Some(LongValue(v)) => g.writeNumber(v)
      case Some(StringValue(v)) => g.writeString(v)
      // An absent value is written as JSON null, so the property is still present.
      case None => g.writeNull()
    }
  }
}
