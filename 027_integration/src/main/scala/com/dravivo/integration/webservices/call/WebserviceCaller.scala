/*
 * Sends a SOAP request to the dispatcher's location and returns the answer as a
 * WebserviceResponse. Without an imported service it builds a SOAP 1.1 envelope from the header
 * and body parts, serializes it into memory and posts it itself. It adds Host, SOAPAction and, if
 * enabled, Basic authorization headers. With an imported service it builds either the full
 * envelope or only the body payload and hands that back to the dispatcher. XML stream failures
 * become a WebserviceException with fault code "Server".
 */
package com.dravivo.integration.webservices.call

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8
import javax.xml.namespace.QName
import javax.xml.stream.XMLStreamException

import com.dravivo.http.{ContentType, HttpClientBuilder}
import com.dravivo.integration.model.webservices.ModelSoapVersion
import com.dravivo.integration.util.PrivilegedUtil._
import com.dravivo.integration.util.StringUtil._
import com.dravivo.integration.util.InputStreamUtil._
import com.dravivo.integration.util.AutoCloseableUtil
import com.dravivo.integration.webservices.WebserviceConstants._
import com.dravivo.integration.webservices.SoapVersion
import com.dravivo.integration.WebserviceException
import org.apache.axiom.om._
import org.apache.axiom.soap.SOAPFactory
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.ByteArrayEntity

class WebserviceCaller(dispatcher: Dispatcher) {

  private val integration = dispatcher.integration
  private val logger = dispatcher.logger
  private val location = dispatcher.location
  private val soapAction = dispatcher.soapAction
  private val requestInfo = dispatcher.requestInfo

  def call(): WebserviceResponse = {
    logger.debug(s"Building request for '$soapAction' call to '$location'")
    // With no imported service the request is posted from memory; otherwise the imported service's
    // SOAP version and the dispatcher's path are used.
    requestInfo.importedService.fold(callWithRequestEntity())(callWithRequestStream)
  }

  private def callWithRequestEntity(): WebserviceResponse =
    AutoCloseableUtil.using(new ByteArrayOutputStream()) {
      out =>
        try {
          // This path always uses SOAP 1.1, whatever the service settings are.
          val soapFactory = new SoapVersion(ModelSoapVersion.SOAP11).factory
          val soapRequestMessage = buildSoapRequestMessage(soapFactory)
          soapRequestMessage.serialize(out)
          val soapRequest = new ByteArrayEntity(out.toByteArray)
          soapRequest.setContentType(ContentType.`text/xml`)
          soapRequest.setContentEncoding(UTF_8.toString)
          call(soapRequest)
        } catch {
          case exception: XMLStreamException =>
            throw new WebserviceException("Server", s"Error while building SOAP message for operation '$soapAction'", exception)
        }
    }

  private def callWithRequestStream(importedService: ImportedService) =
    try {
      call(importedService, requestInfo.headerPart.sendOnlyBody)
    } catch {
      case exception: XMLStreamException =>
        throw new WebserviceException("Server", s"Error while building SOAP message for operation '$soapAction'", exception)
    }

  private def call(soapRequest: org.apache.http.HttpEntity): WebserviceResponse = {

    val post = new HttpPost(location)
    post.setEntity(soapRequest)
    post.setHeader(HEADER_HOST, location.getHost)
    post.setHeader(HEADER_SOAP_ACTION, soapAction)

    if (requestInfo.useHttpAuthentication) {
      // The credentials are joined as "user:password" and Base64-encoded, then given the Basic
      // prefix to form the Authorization value.
      val authorizationValue = s"${requestInfo.httpAuthenticationUserName}:${requestInfo.httpAuthenticationPassword}".toBase64String
      post.setHeader(HEADER_AUTHORIZATION, s"$BASIC_HTTP_AUTHORIZATION_PREFIX$authorizationValue")
    }

    post.setEntity(soapRequest)

    logger.debug(s"Requesting '$soapAction' at '$location'")
    // A new client is built for every call, using the request timeout. On success it passes to the
    // response and is not closed here.
    val client = getHttpClient(location.getHost)
    try {
    val response = withPrivileged {
      client.execute(post)
    }
    logger.debug(s"Response received from '$soapAction' at '$location'")

    // The response must carry content. An empty Option throws here, and the outer handler then
    // closes the client.
    val content = logResponse(response.content.get)
    try {
    // Only status 200 counts as success. A 500 is read as a SOAP fault, and its whole body goes
    // into the message. Any other code, for example 404, is reported with that code and the
    // location.
    response.statusCode() match {
      case 200 => WebserviceResponse(content, client = client)
      case 500 => throw new WebserviceException("Server", s"Invalid webservice call, received SOAP fault response:\n${content.mkString}")
      case responseStatusCode => throw new WebserviceException("Server", s"Encountered unexpected HTTP response code ($responseStatusCode) after calling webservice at $location")
    }
    } catch {
      // Any failure after the stream is obtained closes it, including the faults thrown above. The
      // outer handler then also closes the client.
      case exception: Throwable =>
        content.close()
        throw exception
    }
    } catch {
      case exception: Throwable =>
        client.close()
        throw exception
    }
  }

  private def call(importedService: ImportedService, sendOnlyBody: Boolean): WebserviceResponse = {
    val soapFactory = importedService.soapVersion.factory
    val message =
      // Only the bare body payload is sent when the request asks for it and the HTTP client is not
      // set for WS calls; otherwise the full envelope is built.
      if (sendOnlyBody && !integration.http.configuration.useHttpClientForWSCalls) {
        buildSoapRequestBody(soapFactory)
      } else {
        buildSoapRequestMessage(soapFactory)
      }
    dispatcher.dispatch(importedService, message, sendOnlyBody)
  }

  private def getHttpClient(hostname: String) =
    new HttpClientBuilder(integration.http, logger).build(hostname, requestInfo.requestTimeout)

  private def buildSoapRequestMessage(soapFactory: SOAPFactory): OMElement = {
    val envelope = withPrivileged {
      soapFactory.getDefaultEnvelope
    }
    envelope.declareNamespace(xmlSchema.getLocalPart, xmlSchema.getNamespaceURI)
    envelope.declareNamespace(xmlSchemaInstance.getLocalPart, xmlSchemaInstance.getNamespaceURI)
    requestInfo.headerPart.render(soapFactory, envelope.getHeader)
    requestInfo.bodyPart.render(soapFactory, envelope.getBody)
    logRequest(envelope)
  }

  private def buildSoapRequestBody(soapFactory: SOAPFactory): OMElement = {
    val bodyElement = soapFactory.createOMElement(new QName("Body"))
    requestInfo.bodyPart.render(soapFactory, bodyElement)
    // The whole temporary Body wrapper is logged, but only its first child element, the rendered
    // payload, is returned.
    logRequest(bodyElement).getFirstElement
  }

  private def logRequest(request: OMElement): OMElement = {
    if (logger.isTraceEnabled) {
      if (requestInfo.importedService.exists(_.useMtom)) {
        logger.trace("Be aware that binary data in produced XML will be extracted and attached to the request using the MTOM method. " +
          s"Created soap request:\n$request")
      } else {
        logger.trace(s"Created soap request:\n$request")
      }
    }
    request
  }

  /**
   * At trace level the stream is read once to produce the log text. The stream returned alongside
   * that text must then be read in place of the original.
   */
  private def logResponse(response: java.io.InputStream): java.io.InputStream =
    if (logger.isTraceEnabled) {
      val (content, inputStream) = response.mkStringWithStream()
      logger.trace(s"Response content for '$soapAction':\n$content")
      inputStream
    } else {
      response
    }

}
