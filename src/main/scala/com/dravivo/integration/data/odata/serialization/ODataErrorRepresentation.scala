/*
 * Picks the error body format, either from the published OData version or from the client's Accept
 * header.
 */
package com.dravivo.integration.data.odata.serialization

import akka.http.scaladsl.model._
import akka.http.scaladsl.model.headers.Accept
import akka.http.scaladsl.server.ContentNegotiator.Alternative.ContentType
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.data.odata._
import com.dravivo.integration.model.rest.ModelPublishedODataVersion

trait ODataErrorRepresentation {
  def apply(errorResponse: ErrorResponse): String
  def contentType: ContentType
  def extraHeaders: HttpHeaders
}

object ODataErrorRepresentation {
  val errorLanguage: String = "en-US"

  def apply(oDataVersion: ModelPublishedODataVersion): ODataErrorRepresentation = {
    oDataVersion match {
      case ModelPublishedODataVersion.ODATA3 => AtomXmlErrorRepresentation
      case ModelPublishedODataVersion.ODATA4 => JsonErrorRepresentation
    }
  }

  def apply(accept: Option[Accept]): ODataErrorRepresentation = {
    accept
      .flatMap(_.mediaRanges.collectFirst {
        case mediaRange if mediaRange.matches(MediaTypes.`application/json`) => JsonErrorRepresentation
        case mediaRange if mediaRange.matches(MediaTypes.`application/xml`) => AtomXmlErrorRepresentation
        case mediaRange if mediaRange.matches(MediaTypes.`application/atom+xml`) => AtomXmlErrorRepresentation
      })
      .getOrElse(JsonErrorRepresentation) // In case the client has not defined a supported Accept type, we default to JSON
  }
}
