/*
 * Posts a SOAP message over HTTP, choosing an MTOM or plain body and adding SOAP-version-specific
 * headers ahead of the caller's headers. The result is the executor's response handler, typed by
 * the caller.
 */
package com.dravivo.integration.webservices.call

import java.net.URI

import akka.http.scaladsl.model.{ContentType, MediaType, MediaTypes}
import com.dravivo.http.{HttpExecutor, HttpHeaders}
import com.dravivo.integration.model.webservices.ModelSoapVersion
import com.dravivo.integration.webservices.SoapVersion
import org.apache.axiom.om.OMElement

object WebserviceHttpPost {

  def soapRequest[T](
    httpClient: HttpExecutor,
    importedService: ImportedService,
    location: URI,
    httpHeaders: HttpHeaders,
    soapAction: String,
    message: OMElement
  ): HttpExecutor.HttpResponseHandler[T] = {

    val (contentType, entity) = {
      val mtomRequest =
        // MTOM is attempted only when the service enables it, and a None from MtomRequest also
        // falls back to a plain body.
        if (importedService.useMtom) {
          MtomRequest.apply(message, importedService.soapVersion.contentType)
        } else {
          None
        }

      mtomRequest match {
        case Some(x) =>
          x
        case None =>
          NonMtomRequest(message, importedService.soapVersion.contentType)
      }
    }

    HttpExecutor.post(
      httpClient,
      location,
      headers(contentType, soapAction, importedService.soapVersion).concat(httpHeaders),
      entity
    )
  }

  private def headers(messageContentType: ContentType, soapAction: String, soapVersion: SoapVersion): HttpHeaders = {
    def accept(mediaTypes: Seq[MediaType]): String = {
      mediaTypes.map(_.value).mkString(", ")
    }

    soapVersion.modelSoapVersion match {
      // SOAP 1.1 carries the action in its own quoted header, so urn:getQuote becomes SOAPAction:
      // "urn:getQuote".
      case ModelSoapVersion.SOAP11 =>
        new HttpHeaders(
          Vector(
            HttpHeaders.SOAPAction             -> s""""$soapAction"""",
            HttpHeaders.Accept                 -> accept(Seq(MediaTypes.`text/xml`, MediaTypes.`multipart/related`)),
            HttpHeaders.`Content-Type`         -> messageContentType.value
          )
        )

      // SOAP 1.2 has no SOAPAction header: the action goes into the Content-Type as a parameter,
      // for example <type>; action="urn:getQuote".
      case ModelSoapVersion.SOAP12 =>
        new HttpHeaders(
          Vector(
            HttpHeaders.Accept -> accept(
              Seq(MediaTypes.`application/soap+xml`, MediaTypes.`multipart/related`)
            ),
            HttpHeaders.`Content-Type` -> s"""$messageContentType; action="$soapAction""""
          )
        )
    }
  }
}
