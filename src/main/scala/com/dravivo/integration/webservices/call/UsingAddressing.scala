/*
 * Adds WS-Addressing headers to an outgoing SOAP envelope when the service model enables
 * addressing. The companion yields the header data only for such services. Calling the instance on
 * an envelope writes MessageID, To, Action and ReplyTo blocks.
 */
package com.dravivo.integration.webservices.call

import java.net.URI
import java.util.UUID

import com.dravivo.integration.model.webservices.{ModelOperationInfo, ModelServiceInfo}
import com.dravivo.integration.webservices.WebserviceConstants
import org.apache.axiom.soap.{SOAPEnvelope, SOAPFactory}

object UsingAddressing {

  def apply(
      serviceInfo: ModelServiceInfo,
      operationInfo: ModelOperationInfo,
      uri: URI): Option[UsingAddressing] = {
    Option.when(serviceInfo.usingAddressing) {
      UsingAddressing(
        soapAction = operationInfo.getSoapAction,
        destination = uri
      )
    }
  }
}

case class UsingAddressing(
    soapAction: String,
    destination: URI
) {

  def apply(soapFactory: SOAPFactory, envelope: SOAPEnvelope): Unit = {
    // A fresh random id is made per call, so every envelope gets a distinct MessageID written as
    // uuid:<id>.
    val messageId = UUID.randomUUID

    // Declared on the envelope so all four header blocks share one prefix.
    envelope.declareNamespace(
      WebserviceConstants.Addressing.namespace,
      WebserviceConstants.Addressing.prefix
    )

    val header = envelope.getOrCreateHeader

    // Add MessageID
    header
      .addHeaderBlock(WebserviceConstants.Addressing.messageID)
      .setText(s"uuid:$messageId")

    // Add To
    header
      .addHeaderBlock(WebserviceConstants.Addressing.to)
      .setText(destination.toString)

    // Add Action
    header
      .addHeaderBlock(WebserviceConstants.Addressing.action)
      .setText(soapAction)

    // Add ReplyTo
    val address = soapFactory.createOMElement(
      WebserviceConstants.Addressing.replyToAddress
    )
    // This is the WS-Addressing anonymous address, which asks for the reply on the same HTTP
    // connection.
    address.setText("http://www.w3.org/2005/08/addressing/anonymous")
    header
      .addHeaderBlock(WebserviceConstants.Addressing.replyTo)
      .addChild(address)
  }
}
