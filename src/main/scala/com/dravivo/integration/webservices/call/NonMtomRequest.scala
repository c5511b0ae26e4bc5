/*
 * Serializes a SOAP message as a single-part request: the stream from SoapMessageStream becomes
 * the HTTP entity, and the given content type is returned unchanged alongside it.
 */
package com.dravivo.integration.webservices.call

import akka.http.scaladsl.model.ContentType
import com.dravivo.integration.http.HttpBody
import org.apache.axiom.om.OMElement
import org.apache.http.HttpEntity
import com.dravivo.integration.util.AutoCloseableUtil

object NonMtomRequest {
  def apply(message: OMElement, contentType: ContentType): (ContentType, HttpEntity) = {
    AutoCloseableUtil.using(SoapMessageStream(message, contentType)) {
      case messageBody =>
        (contentType, HttpBody(messageBody.stream).toEntity)
    }
  }
}
