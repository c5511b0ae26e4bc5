package com.dravivo.integration.webservices.call

import java.net.URI

import com.dravivo.integration.http.HttpBody
import com.dravivo.integration.webservices.SoapVersion
import org.apache.axiom.om.OMElement
import org.apache.http.client.methods.HttpPost
import com.dravivo.integration.util.AutoCloseableUtil

object NonMtomRequest {
  /**
   * Unlike MtomRequest, this never returns None and sends the serialized message as a single body
   * without rewriting it.
   */
  def apply(location: URI, message: OMElement, soapVersion: SoapVersion): HttpPost = {
    AutoCloseableUtil.using(SoapMessageStream(message, soapVersion)) {
      case messageBody =>
        val request = new HttpPost(location)
        val entity = HttpBody(messageBody.stream).toEntity
        request.setEntity(entity)

        request
    }
  }
}
