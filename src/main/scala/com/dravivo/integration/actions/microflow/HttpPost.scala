/*
 * Builds an Apache HTTP POST for an imported SOAP service: the message becomes an MTOM or plain
 * entity, SOAP-version headers are set, caller headers are added, and the result is always a
 * Success.
 */
package com.dravivo.integration.actions.microflow

import java.net.URI

import akka.http.scaladsl.model.{ContentType, MediaType, MediaTypes}
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.model.webservices.ModelSoapVersion
import com.dravivo.integration.webservices.SoapVersion
import com.dravivo.integration.webservices.call.{ImportedService, MtomRequest, NonMtomRequest}
import org.apache.axiom.om.OMElement
import org.apache.http.client.methods.{HttpPost => ApacheHttpPost}

import scala.util.{Success, Try}

object HttpPost {
  def apply(
    importedService: ImportedService,
    location: URI,
    httpHeaders: HttpHeaders,
    soapAction: String,
    message: OMElement
  ): Try[ApacheHttpPost] = {

    val request  = new ApacheHttpPost(location)
    // MtomRequest is tried only for MTOM services; its None falls back to the plain request.
    val mtom     = if (importedService.useMtom) MtomRequest(message, importedService.soapVersion.contentType) else None
    val content  = mtom.getOrElse(NonMtomRequest(message, importedService.soapVersion.contentType))
    headers(content._1, soapAction, importedService.soapVersion).foreach {
      case (key, value) => request.setHeader(key, value)
    }

    // addHeader after setHeader means a caller header of the same name sits beside the generated
    // one instead of replacing it.
    httpHeaders.foreach {
      case (key, value) => request.addHeader(key, value)
    }

    request.setEntity(content._2)

    Success(request)
  }

  private def headers(messageContentType: ContentType, soapAction: String, soapVersion: SoapVersion): HttpHeaders = {
    def accept(mediaTypes: MediaType*): String =
      mediaTypes
        .map(_.value)
        .mkString(", ")

    soapVersion.modelSoapVersion match {
      // SOAP 1.1 sends the action quoted in its own header: urn:op becomes "urn:op".
      case ModelSoapVersion.SOAP11 =>
        new HttpHeaders(Vector(
          HttpHeaders.SOAPAction -> s""""$soapAction"""",
          HttpHeaders.Accept -> accept(
            MediaTypes.`text/xml`,
            MediaTypes.`multipart/related`
          ),
          HttpHeaders.`Content-Type` -> messageContentType.value
        ))

      // SOAP 1.2 has no SOAPAction header; the action becomes a Content-Type parameter, so urn:op
      // appends ; action="urn:op".
      case ModelSoapVersion.SOAP12 =>
        new HttpHeaders(Vector(
          HttpHeaders.Accept -> accept(
            MediaTypes.`application/soap+xml`,
            MediaTypes.`multipart/related`
          ),
          HttpHeaders.`Content-Type` -> s"""$messageContentType; action="$soapAction""""
        ))
    }
  }
}
