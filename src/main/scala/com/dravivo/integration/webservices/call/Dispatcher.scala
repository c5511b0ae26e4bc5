/*
 * Defines the contract for sending a SOAP message to an endpoint and the response checks shared by
 * implementations. Implementations supply the integration, location, SOAP action and request info;
 * the web services logger comes from the integration. The four-argument check first looks for a
 * SOAP fault in a status 500 body and throws it as a SOAPFaultException. Only after that does it
 * reject any status outside 200 to 299 with a WebserviceException.
 */
package com.dravivo.integration.webservices.call

import java.io.InputStream
import java.net.URI
import java.util.Locale

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.webservices.SoapVersion
import com.dravivo.integration.{IntegrationConstants, WebserviceException}
import javax.xml.soap.MessageFactory
import javax.xml.ws.soap.SOAPFaultException
import org.apache.axiom.om.OMElement
import org.apache.http.impl.EnglishReasonPhraseCatalog

trait Dispatcher {
  val integration: InternalIntegration
  val location: URI
  val soapAction: String
  val requestInfo: RequestInfo
  val logger = integration.core.getLogger(IntegrationConstants.WebServicesLogNodeName)

  def dispatch(importedService: ImportedService, message: OMElement, sendOnlyBody: Boolean): WebserviceResponse

  protected def validateStatusCode(statusCode: Int, reasonPhrase: Option[String] = None) {
    // Only 2xx passes: 204 is accepted, while 302 and 500 throw.
    if (statusCode < 200 || statusCode >= 300) {
      // Without a server-given phrase, the standard English phrase is used, for example "Not
      // Found" for 404.
      val actualReasonPhrase = reasonPhrase.getOrElse(EnglishReasonPhraseCatalog.INSTANCE.getReason(statusCode, Locale.ENGLISH))
      throw new WebserviceException(
        "Server", s"Web service call returned response code $statusCode $actualReasonPhrase, which indicates that it was not successful"
      )
    }
  }

  protected def validateStatusCode(statusCode: Int, reasonPhrase: Option[String], soapVersion: SoapVersion, responseStream: Option[InputStream]) {
    // The fault check runs first so that a 500 carrying a SOAP fault surfaces that fault instead
    // of the generic status error.
    validateSoapFault(statusCode, soapVersion, responseStream)
    validateStatusCode(statusCode, reasonPhrase)
  }

  private def validateSoapFault(statusCode: Int, soapVersion: SoapVersion, responseStream: Option[InputStream]) =
    // The map only ever throws, so the value is None whenever no fault was found.
    responseStream flatMap { stream =>
      getSoapFault(statusCode, soapVersion, stream) map { fault =>
        throw new SOAPFaultException(fault)
      }
    }

  private def getSoapFault(statusCode: Int, soapVersion: SoapVersion, responseStream: InputStream) =
    // Only status 500 bodies are parsed for faults; other statuses go straight to the status-code
    // check.
    if (statusCode == 500) {
      val messageFactory = MessageFactory.newInstance(soapVersion.protocol)
      try
        // A body without a fault gives None through Option, and an unparsable body also gives
        // None, so both fall through to the generic status error.
        Option(messageFactory.createMessage(null, responseStream).getSOAPBody.getFault)
      catch {
        case _: javax.xml.soap.SOAPException =>
          // SOAP fault could not be parsed.
          None
      }
    } else None
}
