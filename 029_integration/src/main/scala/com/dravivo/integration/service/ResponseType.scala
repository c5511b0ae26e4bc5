package com.dravivo.integration.service

import akka.http.scaladsl.model.ContentType
import com.dravivo.integration.model.PrimitiveValue
import com.dravivo.http.HttpHeaders

trait ResponseType {

  var requestPath: Option[String] = None

}

object StringContentResponse {
  def apply(content: String, contentType: ContentType, headers: HttpHeaders = HttpHeaders(Seq())): ResponseType =
    // Content-Type is always set from contentType, on top of any headers the caller passes.
    new ValueResponse(
      PrimitiveValue(content),
      headers.set(HttpHeaders.`Content-Type`, contentType.value)
    )
}
