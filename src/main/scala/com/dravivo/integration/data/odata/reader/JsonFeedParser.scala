/*
 * Reads a whole OData JSON response into memory, requires its top level to be an object, and
 * flattens it into feed tags: an optional count, then one entry per object in the value array,
 * then an optional next link. All parsing finishes before the iterator is returned, so malformed
 * input fails on the parse call and not during iteration.
 */
package com.dravivo.integration.data.odata.reader

import java.io.InputStream

import com.dravivo.integration.util.InputStreamUtil._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import spray.json._

class JsonFeedParser extends FeedParser {

  override def parse(stream: InputStream): Iterator[FeedTag] =
    JsonParser(stream.toByteArray) match {
      case serviceDocument: JsObject => parseServiceDocument(serviceDocument)
      case _                         => throw new DravivoRuntimeException("Unexpected json, feed should be an object")
    }

  private def parseServiceDocument(serviceDocument: JsObject) = {
    val feedCount = serviceDocument.fields.get(countProp) map {
      // toLongExact throws for a fractional count such as 2.5 or one outside Long range.
      case count: JsNumber => FeedCount(count.value.toLongExact)
      case _               => throw new DravivoRuntimeException("Unexpected json, count should be a long")
    }

    val feedValue = serviceDocument.fields.get(valueProp) match {
      case Some(value) => value match {
        case feedArray: JsArray => parseFeed(feedArray)
        case _                  => throw new DravivoRuntimeException("Unexpected json, 'value' should be an array")
      }
      case None => throw new DravivoRuntimeException("Unexpected json, 'value' should be an array")
    }

    val feedNextLink = serviceDocument.fields.get(nextLinkProp) map {
      case nextLink: JsString => NextLink(nextLink.value)
      case _                  => throw new DravivoRuntimeException("Incorrect nextLink, nextLink should be a string")
    }

    feedCount.iterator ++ feedValue ++ feedNextLink.iterator
  }

  private def parseFeed(feedArray: JsArray) = {
    // Array elements that are not objects are dropped without error.
    feedArray.elements collect {
      case entryObject: JsObject => parseEntry(entryObject)
    }
  }

  private def parseEntry(entryObject: JsObject): FeedEntry = {
    // Scalar fields become value properties with numbers and booleans as text, so 3 gives "3" and
    // true gives "true"; null gives None.
    val properties = entryObject.fields collect {
      case (name, JsString(value))  => EntryValueProperty(name, Some(value))
      case (name, value: JsNumber)  => EntryValueProperty(name, Some(value.value.toString))
      case (name, JsNull)           => EntryValueProperty(name, None)
      case (name, JsBoolean(value)) => EntryValueProperty(name, Some(value.toString))
    }
    val links = entryObject.fields collect {
      // A nested object becomes a link holding one entry, and an array becomes a link holding its
      // object elements.
      case (name, feedEntryObject: JsObject) => name -> Vector(parseEntry(feedEntryObject))
      case (name, feedEntryArray: JsArray)   => name -> parseFeed(feedEntryArray)
    }
    FeedEntry(properties.toVector, links)
  }

  private val countProp = "@odata.count"
  private val valueProp = "value"
  private val nextLinkProp = "@odata.nextLink"
}
