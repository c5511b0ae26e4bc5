/*
 * Picks the parser that turns an OData feed body into feed tags: versions 2 and 3 always get the
 * Atom parser whatever the media type, and version 4 gets it only for the three XML-family types.
 */
package com.dravivo.integration.data.odata.reader

import java.io.InputStream

import akka.http.scaladsl.model.MediaType
import akka.http.scaladsl.model.MediaTypes.{`application/atom+xml`, `application/xml`, `text/xml`}
import com.dravivo.integration.model.rest.ModelODataVersion
import com.dravivo.integration.model.rest.ModelODataVersion._

trait FeedParser {
  def parse(stream: InputStream): Iterator[FeedTag]
}

object FeedParser {
  def apply(mediaType: Option[MediaType], oDataVersion: ModelODataVersion): FeedParser = oDataVersion match {
    case ODATA2 | ODATA3 => new AtomFeedParser(oDataVersion)
    case ODATA4 => mediaType match {
      case Some(`application/atom+xml`) | Some(`application/xml`) | Some(`text/xml`) => new AtomFeedParser(ODATA4)
      // Any other or absent media type means JSON.
      case _                                                                          => new JsonFeedParser
    }
  }
}
