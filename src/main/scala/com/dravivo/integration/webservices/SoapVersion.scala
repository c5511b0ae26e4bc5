/*
 * Maps a model SOAP version to what differs between SOAP 1.1 and 1.2: the Axiom factory that
 * builds messages, a protocol name, and the HTTP content type.
 */
package com.dravivo.integration.webservices

import akka.http.scaladsl.model._
import com.dravivo.integration.model.webservices.ModelSoapVersion
import com.dravivo.integration.model.webservices.ModelSoapVersion.{SOAP11, SOAP12}
import org.apache.axiom.om.OMAbstractFactory
import org.apache.axiom.soap.SOAPFactory

case class SoapVersion(modelSoapVersion: ModelSoapVersion) {

  def factory: SOAPFactory =
    modelSoapVersion match {
      case SOAP11 => OMAbstractFactory.getSOAP11Factory
      case SOAP12 => OMAbstractFactory.getSOAP12Factory
    }

  val protocol: String =
    modelSoapVersion match {
      case SOAP11 => "SOAP 1.1 Protocol"
      case SOAP12 => "SOAP 1.2 Protocol"
    }

  /**
   * SOAP 1.1 is sent as text/xml and SOAP 1.2 as application/soap+xml, both in UTF-8.
   */
  def contentType: ContentType =
    modelSoapVersion match {
      case SOAP11 => ContentTypes.`text/xml(UTF-8)`
      case SOAP12 => MediaTypes.`application/soap+xml`.withCharset(HttpCharsets.`UTF-8`)
    }

}
