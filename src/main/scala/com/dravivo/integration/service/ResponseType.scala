package com.dravivo.integration.service

import akka.http.scaladsl.model.ContentType
import com.dravivo.integration.model.PrimitiveValue
import com.dravivo.http.HttpHeaders

trait ResponseType {

  var requestPath: Option[String] = None

}

/**
 * A text content with its content type named as a string, as the documentation processors give
 * it (RegexProcessors.serveContent) and RestDocRequestHandler writes it.
 */
case class StringContentResponse(content: String, contentType: String) extends ResponseType

object StringContentResponse {
  def apply(content: String, contentType: ContentType, headers: HttpHeaders = HttpHeaders(Seq())): ResponseType =
    // Content-Type is always set from contentType, on top of any headers the caller passes.
    new ValueResponse(
      PrimitiveValue(content),
      headers.set(HttpHeaders.`Content-Type`, contentType.value)
    )
}
