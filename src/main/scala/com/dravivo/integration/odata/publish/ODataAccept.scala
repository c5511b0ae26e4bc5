package com.dravivo.integration.odata.publish

import akka.http.scaladsl.model.{MediaRange, MediaTypes}
import akka.http.scaladsl.model.headers.Accept
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.data.odata.representation.ControlInformation
import com.dravivo.integration.model.rest.ModelPublishedODataVersion

/** The Accept header of an OData request, read for the service's OData version. */
object ODataAccept {

  implicit class ODataAcceptHeaders(val headers: HttpHeaders) extends AnyVal {
    /**
     * The media ranges the client accepts; without a header, those of the version's own format
     * (Atom XML for OData 3, JSON for OData 4).
     */
    def accept(version: ModelPublishedODataVersion): Accept =
      headers.get(HttpHeaders.Accept).flatMap(value => Accept.parseFromValueString(value).toOption)
        .filter(_.mediaRanges.nonEmpty)
        .getOrElse(Accept(version match {
          case ModelPublishedODataVersion.ODATA3 => MediaRange(MediaTypes.`application/atom+xml`)
          case ModelPublishedODataVersion.ODATA4 => MediaRange(MediaTypes.`application/json`)
        }))
  }

  implicit class RichAcceptHeader(val accept: Option[Accept]) extends AnyVal {
    /** The odata.metadata parameter of the JSON media range: none, minimal (the default) or full. */
    def metadata: ControlInformation =
      accept.toSeq.flatMap(_.mediaRanges).flatMap(_.params.get("odata.metadata")).headOption match {
        case Some("none") => ControlInformation.NoMetadata
        case Some("full") => ControlInformation.FullMetadata
        case _ => ControlInformation.MinimalMetadata
      }
  }
}
