/*
 * Turns a microflow result that has an export mapping into an XML or JSON response body. As an
 * extractor, unapply picks a content type, exports the value in the matching format, and wraps the
 * bytes in a response whose Content-Type header names that type.
 */
package com.dravivo.integration.rest.publish.microflowresulthandling

import akka.http.scaladsl.model.ContentType
import com.dravivo.http.HttpHeaders.RichMxRuntimeRequest
import com.dravivo.http.mediatype.{JsonMediaType, XmlMediaType}
import com.dravivo.http.HttpHeaders
import com.dravivo.basis.value.BinaryValue
import com.dravivo.integration.model.exportmappings.ModelExportMapping
import com.dravivo.integration.model.microflows.ModelContentType
import com.dravivo.integration.model.microflows.ModelContentType.{JSON, XML}
import com.dravivo.integration.rest.publish.ResponseType
import com.dravivo.integration.util.MappingUtil.RichMapping

object ObjectOrListMicroflowResultHandler extends RestMicroflowResultHandler {
  /**
   * Yields None when there is no export mapping, so the pattern does not match.
   */
  def unapply(r: MicroflowExecutionResult): Option[ResponseType] =
    r.exportMapping.map(mapping => {
      val (contentType, modelContentType) = getContentType(r, mapping)
      // fixedContentType forces the export into the format chosen by getContentType, so the body
      // always agrees with the header set below.
      val exportedValue = BinaryValue(r.integration.doExportToStream(
        r.context,
        mapping.getQualifiedName,
        r.value,
        showContentForBinariesInObject = false,
        fixedContentType = Some(modelContentType)
      ))

      getValueResponse(Some(exportedValue), r.httpResponse, HttpHeaders(Vector(HttpHeaders.`Content-Type` -> contentType.value)))
    })

  // Prefers the response's own Content-Type, then the request's Accept header, then the mapping's first content type.
  private def getContentType(r: MicroflowExecutionResult, mapping: ModelExportMapping): (ContentType, ModelContentType) = {
    val modelContentTypes = mapping.supportedContentTypes

    contentTypeFromHeader(r, modelContentTypes)
      .orElse(supportedContentTypeFromAccept(r, modelContentTypes))
      .getOrElse(supportedContentTypeFromMapping(modelContentTypes))
  }

  private def contentTypeFromHeader(r: MicroflowExecutionResult, modelContentTypes: Vector[ModelContentType]): Option[(ContentType, ModelContentType)] =
    for {
      response <- r.httpResponse
      contentType <- response.headers.contentType
    } yield {
      contentType match {
        case XmlMediaType() => (contentType, XML)
        case JsonMediaType() => (contentType, JSON)
        // An unrecognised Content-Type set by the microflow is kept as is, but the body is
        // exported in the mapping's first format; this assumes the mapping lists at least one
        // content type.
        case _ => (contentType, modelContentTypes.head)
      }
    }

  private def supportedContentTypeFromAccept(r: MicroflowExecutionResult, modelContentTypes: Vector[ModelContentType]): Option[(ContentType, ModelContentType)] =
    r.request.accept.flatMap(accept =>
      accept.mediaRanges.collectFirst {
        // Media ranges are tried in Accept order, and ranges whose format the mapping lacks are
        // skipped: with Accept listing XML then JSON and a JSON-only mapping, JSON is chosen.
        case XmlMediaType(contentType) if modelContentTypes.contains(XML) => (contentType, XML)
        case JsonMediaType(contentType) if modelContentTypes.contains(JSON) => (contentType, JSON)
      }
    )

  private def supportedContentTypeFromMapping(modelContentTypes: Vector[ModelContentType]) =
    // Uses the first concrete content type that XmlMediaType or JsonMediaType supports for the
    // mapping's first format.
    if (modelContentTypes.head == XML)
      (XmlMediaType.supportedContentTypes.head, XML)
    else
      (JsonMediaType.supportedContentTypes.head, JSON)
}
