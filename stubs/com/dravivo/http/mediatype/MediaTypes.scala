// Host stand-in: the XML and JSON media types the host's HTTP layer recognises (see README, "Host stand-in").
package com.dravivo.http.mediatype

import akka.http.scaladsl.model.{ContentType, ContentTypes, HttpCharsets, MediaRange, MediaType, MediaTypes}

abstract class KnownMediaType(mediaTypes: Seq[MediaType]) {
  /** The content types answered for this kind, the first being the default. */
  def supportedContentTypes: Seq[ContentType]

  private def isKnown(mediaType: MediaType): Boolean =
    mediaTypes.contains(mediaType) || mediaTypes.exists(m => mediaType.subType.endsWith("+" + m.subType))

  def unapply(contentType: ContentType): Boolean = isKnown(contentType.mediaType)

  /** The content type to answer for a media range of an Accept header that allows this kind. */
  def unapply(range: MediaRange): Option[ContentType] =
    supportedContentTypes.find(c => range.matches(c.mediaType))
}

object XmlMediaType extends KnownMediaType(Seq(MediaTypes.`application/xml`, MediaTypes.`text/xml`)) {
  val supportedContentTypes: Seq[ContentType] = Seq(
    MediaTypes.`application/xml`.withCharset(HttpCharsets.`UTF-8`),
    MediaTypes.`text/xml`.withCharset(HttpCharsets.`UTF-8`))
}

object JsonMediaType extends KnownMediaType(Seq(MediaTypes.`application/json`)) {
  val supportedContentTypes: Seq[ContentType] = Seq(ContentTypes.`application/json`)
}
