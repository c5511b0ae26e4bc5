/*
 * Renders an ErrorResponse as a single-line JSON string for OData error replies, declaring a JSON
 * content type and a Content-Language header taken from errorLanguage.
 */
package com.dravivo.integration.data.odata.serialization

import akka.http.scaladsl.model.ContentTypes
import akka.http.scaladsl.server.ContentNegotiator.Alternative
import akka.http.scaladsl.server.ContentNegotiator.Alternative.ContentType
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.data.odata.ErrorResponse
import com.dravivo.integration.data.odata.serialization.ErrorResponseJsonProtocol.ErrorResponseDto
import com.dravivo.integration.data.odata.serialization.ODataErrorRepresentation.errorLanguage
import spray.json._

object JsonErrorRepresentation extends ODataErrorRepresentation {
  val contentType: ContentType = Alternative(ContentTypes.`application/json`)

  val extraHeaders: HttpHeaders = HttpHeaders(HttpHeaders.`Content-Language` -> errorLanguage)

  def apply(errorResponse: ErrorResponse): String = {
    import ErrorResponseJsonProtocol._
    // The local import supplies the implicit format that toJson needs; the domain error is first
    // mapped to its DTO, and compactPrint leaves out all whitespace.
    ErrorResponseDto
      .fromDomain(errorResponse)
      .toJson
      .compactPrint
  }
}
