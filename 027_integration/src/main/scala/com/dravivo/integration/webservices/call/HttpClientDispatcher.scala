/*
 * Sends a SOAP message as an HTTP POST, using an HTTP client built on each call for the target
 * host and the request timeout. The request carries the SOAP action, a content type taken from the
 * SOAP version, optional basic authentication and any custom headers. The serialized message is
 * its entity. After execution, the status code and any SOAP fault are checked through Dispatcher's
 * validation. On success the open stream and the client pass to the WebserviceResponse, which then
 * owns both.
 */
package com.dravivo.integration.webservices.call

import java.net.URI

import com.dravivo.http.HttpClientBuilder
import com.dravivo.integration.http.HttpBody
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.util.AutoCloseableUtil._
import com.dravivo.integration.util.StringUtil._
import com.dravivo.integration.webservices.WebserviceConstants._
import org.apache.axiom.om.OMElement
import org.apache.http.client.methods.{HttpPost, HttpRequestBase}

case class HttpClientDispatcher(
  integration: InternalIntegration, location: URI, soapAction: String, requestInfo: RequestInfo, httpClientBuilder: HttpClientBuilder
) extends Dispatcher {

  override def dispatch(importedService: ImportedService, message: OMElement, sendOnlyBody: Boolean): WebserviceResponse = {
    val httpClient = httpClientBuilder.build(location.getHost, requestInfo.requestTimeout)
    // The outer handler closes the client when any step fails, including request creation and
    // validation; the inner handler also closes the response stream. On success neither is closed
    // here.
    try {
    val request = createRequest(importedService, message, sendOnlyBody)
    val response = httpClient.execute(request)
    val stream = response.content
    try {
    validateStatusCode(response.statusCode, Some(response.reasonPhrase), importedService.soapVersion, stream)
    // orNull gives a null stream when the response had no content.
    WebserviceResponse(stream.orNull, client = httpClient)
    } catch {
      case exception: Throwable =>
        stream.foreach(_.close())
        throw exception
    }
    } catch {
      case exception: Throwable =>
        httpClient.close()
        throw exception
    }
  }

  private def createRequest(importedService: ImportedService, message: OMElement, sendOnlyBody: Boolean): HttpRequestBase = {
    val request = new HttpPost(location)
    request.setHeader(HEADER_SOAP_ACTION, soapAction)
    request.setHeader("Content-Type", importedService.soapVersion.contentType.toString)
    if (requestInfo.useHttpAuthentication) {
      // For user "u" and password "p", the string "u:p" is Base64-encoded and placed after the
      // basic prefix.
      val authorizationValue = s"${requestInfo.httpAuthenticationUserName}:${requestInfo.httpAuthenticationPassword}".toBase64String
      request.setHeader(HEADER_AUTHORIZATION, s"$BASIC_HTTP_AUTHORIZATION_PREFIX$authorizationValue")
    }
    // addHeader appends rather than replaces, so a custom header named like one set above is sent
    // in addition to it.
    requestInfo.customHttpHeaders.foreach {
      case (name, value) => request.addHeader(name, value)
    }
    using(SoapMessageStream(message, importedService.soapVersion)) { messageBody =>
      val body = HttpBody(messageBody.stream)
      request.setEntity(body.toEntity)
    }
    request
  }
}
