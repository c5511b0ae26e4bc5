/*
 * Checks the HTTP response of a called web service and returns a Try that succeeds on any 2xx
 * status. The public validate takes the status, reason phrase and body stream from the response.
 * The private validate first asks soapFaultStream whether a 500 body holds a SOAP fault, and if so
 * parses it into a SOAPFaultException. Only when no fault is found does a status outside 2xx
 * become a WebserviceException.
 */
package com.dravivo.integration.webservices.call

import com.dravivo.http.HttpResponseImpl
import com.dravivo.integration.WebserviceException
import com.dravivo.integration.util.InputStreamUtil.RichInputStream
import com.dravivo.integration.webservices.SoapVersion

import java.io.InputStream
import java.util.Locale
import javax.xml.soap.{MessageFactory, MimeHeaders}
import javax.xml.ws.soap.SOAPFaultException
import org.apache.http.impl.EnglishReasonPhraseCatalog

import scala.util.{Failure, Success, Try, Using}
import scala.xml.XML

object WebserviceValidator {

  def validate(response: HttpResponseImpl, soapVersion: SoapVersion): Try[Unit] = {
    validate(
      statusCode     = response.statusCode,
      reasonPhrase   = Option(response.reasonPhrase()),
      soapVersion    = soapVersion,
      responseStream = response.getStream,
    )
  }

  private def validate(statusCode: Int, reasonPhrase: Option[String], soapVersion: SoapVersion, responseStream: Option[InputStream]): Try[Unit] = {
    soapFaultStream(statusCode, responseStream) match {
      case Some(soapStream)                              =>
        // The fault stream is closed once parsing ends, whether the parser returns or throws.
        Using.resource(soapStream) { soapStream =>
          soapFaultFailure(statusCode, soapVersion, soapStream)
        }
      // A 500 whose body is not a SOAP fault also ends up here, as does any 1xx or 3xx status.
      case None if statusCode < 200 || statusCode >= 300 =>
        statusCodeFailure(statusCode, reasonPhrase)
      case None                                          =>
        Success(())
    }
  }

  // Only a 500 response whose body contains a SOAP fault yields a fault stream
  private def soapFaultStream(statusCode: Int, responseStream: Option[InputStream]): Option[InputStream] = {
    responseStream.collect { case responseStream if (statusCode == 500) =>
      // The body text is used only for the XML check below, and the SOAP parser then reads the
      // paired stream.
      val (soapString, soapStream) = responseStream.mkStringDiscardingBOMWithStream()
      Try(XML.loadString(soapString)) match {
        // Body and Fault are matched by label only, so any namespace prefix passes, and malformed
        // XML counts as no fault.
        case Success(soapXml) if (soapXml \ "Body" \ "Fault").nonEmpty => Some(soapStream)
        case _                                                         => None
      }
    }.flatten
  }

  private def soapFaultFailure(statusCode: Int, soapVersion: SoapVersion, faultStream: InputStream) = {
    val messageFactory: MessageFactory = MessageFactory.newInstance(soapVersion.protocol)
    val soapFault = messageFactory
      .createMessage(new MimeHeaders, faultStream)
      .getSOAPBody
      .getFault

    Failure(new SOAPFaultException(soapFault))
  }

  private def statusCodeFailure(statusCode: Int, reasonPhrase: Option[String]): Try[Unit] = {
    // A missing reason phrase is filled from the English catalog, so 404 gives "Not Found".
    val actualReasonPhrase = reasonPhrase.getOrElse(EnglishReasonPhraseCatalog.INSTANCE.getReason(statusCode, Locale.ENGLISH))
    Failure(new WebserviceException(s"Server", s"The server sent HTTP status code $statusCode: $actualReasonPhrase"))
  }
}
