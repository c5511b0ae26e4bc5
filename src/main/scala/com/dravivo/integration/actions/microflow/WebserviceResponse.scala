/*
 * Wraps an HTTP response as a webservice response: for MTOM services a multipart/related body
 * becomes a SAX source, otherwise raw content passes through.
 */
package com.dravivo.integration.actions.microflow

import javax.xml.transform.sax.SAXSource

import akka.http.scaladsl.model.{ContentType, MediaTypes}
import com.dravivo.http.{HttpHeaders, HttpResponseImpl}
import com.dravivo.integration.webservices.call.{ImportedService, MtomResponse, WebserviceResponse => BaseWebserviceResponse}

object WebserviceResponse {
  def apply(
    response: HttpResponseImpl,
    importedService: ImportedService
  ): BaseWebserviceResponse = {

    // Left carries the rewritten source; Right keeps the original when no rewrite applies.
    val rewrittenResponse = if (importedService.useMtom) rewriteMtom(response).toLeft(response) else Right(response)

    rewrittenResponse match {
      case Left(saxSource) => new BaseWebserviceResponse(Some(Right(saxSource)))
      case Right(response) => new BaseWebserviceResponse(response.content.map(Left(_)))
    }
  }

  // Only responses with a multipart/related content type are rewritten
  private def rewriteMtom(response: HttpResponseImpl): Option[SAXSource] =
    // A missing header or an unparseable content type gives None, so the response falls back to
    // raw content.
    Option(response.getFirstHeader(HttpHeaders.`Content-Type`))
      .flatMap(header => (ContentType.parse(header.getValue) match {
        case Left(_) => None
        case Right(value) => Some(value)
      })
        .flatMap { contentType =>
          // Only main and sub type are compared, so parameters such as boundary do not prevent the
          // match.
          val multipart =
            if (contentType.mediaType.mainType == MediaTypes.`multipart/related`.mainType &&
              contentType.mediaType.subType == MediaTypes.`multipart/related`.subType) Some(contentType)
            else None

          multipart.flatMap(multipartContentType => response.content.map(content => MtomResponse(multipartContentType.value, content)))
        })
}
