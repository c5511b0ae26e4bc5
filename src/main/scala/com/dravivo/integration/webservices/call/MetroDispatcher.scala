/*
 * Sends an XML request element to a SOAP endpoint through a JAX-WS Dispatch and wraps what comes
 * back. dispatch streams the element, then takes one of two routes. Payload mode sends only the
 * body, and message mode sends the full envelope. Both routes build a Dispatch with
 * createDispatcher, fill its request context from getRequestContext, and invoke it inside
 * withPrivileged. One-way calls only check the HTTP status and produce null, so their response
 * holds no content. Two-way calls with trace logging on log the dumped response.
 */
package com.dravivo.integration.webservices.call

import java.net.URI
import java.util
import javax.xml.transform.Source
import javax.xml.transform.sax.SAXSource
import javax.xml.transform.stream.StreamSource
import javax.xml.ws.soap.MTOMFeature
import javax.xml.ws.{Dispatch, Service, WebServiceFeature}

import com.dravivo.http.SslContext
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.webservices.ModelSoapVersion
import com.dravivo.integration.util.AutoCloseableUtil._
import com.dravivo.integration.util.IteratorUtil._
import com.dravivo.integration.util.PrivilegedUtil._
import com.dravivo.integration.webservices.SoapVersion
import com.sun.xml.ws.api.SOAPVersion
import com.sun.xml.ws.api.message.{Message, Messages}
import com.sun.xml.ws.developer.SchemaValidationFeature
import com.sun.xml.ws.dump.MessageDumpingFeature
import org.apache.axiom.om.OMElement

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

case class MetroDispatcher(integration: InternalIntegration, location: URI, soapAction: String, requestInfo: RequestInfo) extends Dispatcher {
  override def dispatch(importedService: ImportedService, message: OMElement, sendOnlyBody: Boolean): WebserviceResponse = {
    // using closes the message stream once the block finishes, whether the dispatch returns or
    // throws.
    val saxSourceResponse = using(SoapMessageStream(message, importedService.soapVersion)) { messageBody =>
      // Dumping is enabled only for two-way calls with trace on, because the finally blocks below
      // read two dumped messages: the request, then the response.
      val mdFeature = if (logger.isTraceEnabled && !requestInfo.callAsOneWayService) Some(new MessageDumpingFeature()) else None
      if (sendOnlyBody) {
        dispatchAsPayload(importedService, messageBody, mdFeature)
      } else {
        dispatchAsMessage(importedService, messageBody, mdFeature)
      }
    }

    // A one-way call yields null, which Option turns into None. Otherwise the SAXSource is wrapped
    // as Some(Right(source)).
    new WebserviceResponse(Option(saxSourceResponse.get).map(Right(_)))
  }

  /**
   * Message mode hands the whole SOAP envelope to Metro as a Message and reads back only the
   * payload of the reply.
   */
  private def dispatchAsMessage(importedService: ImportedService, messageBody: SoapMessageStream, mdFeature: Option[MessageDumpingFeature]) = {
    logger.debug(s"Requesting '$soapAction' at '$location'$clientCertificateMessage")
    val dispatcher = createDispatcher(importedService, classOf[Message], Service.Mode.MESSAGE, messageBody.isMtomMessage, mdFeature)

    dispatcher.getRequestContext.putAll(getRequestContext(importedService.sslContext))
    val source = try {
      // The stream already holds a full envelope, so the SOAP version passed here must match the
      // one it was written with.
      val request = Messages.create(new StreamSource(messageBody.stream), convertSoapVersion(messageBody.soapVersion))
      if (requestInfo.callAsOneWayService) {
        withPrivileged {
          dispatcher.invokeOneWay(request)
        }
        // A one-way invocation returns nothing, so the HTTP status in the response context is the
        // only check of success.
        validateStatusCode(dispatcher.getResponseContext.get(javax.xml.ws.handler.MessageContext.HTTP_RESPONSE_CODE).asInstanceOf[Integer])
        null
      } else {
        withPrivileged {
          // readPayloadAsSource strips the reply envelope and returns just the body content; the
          // cast expects Metro to hand back a SAXSource.
          dispatcher.invoke(request).readPayloadAsSource().asInstanceOf[SAXSource]
        }
      }
    } finally {
      // The first dumped message is the request; only the response is traced
      mdFeature.foreach { feature =>
        feature.nextMessage()
        logger.trace(feature.nextMessage())
      }
    }

    logger.debug(s"Response received from '$soapAction' at '$location'")

    source
  }

  /**
   * Maps the model's SOAP version to Metro's constant, for example ModelSoapVersion.SOAP12 becomes
   * SOAPVersion.SOAP_12.
   */
  private def convertSoapVersion(soapVersion: SoapVersion) = {
    soapVersion.modelSoapVersion match {
      case ModelSoapVersion.SOAP11 => SOAPVersion.SOAP_11
      case ModelSoapVersion.SOAP12 => SOAPVersion.SOAP_12
    }
  }

  /**
   * Payload mode passes only the body content as a Source, and Metro builds the envelope around
   * it. The flow otherwise mirrors dispatchAsMessage.
   */
  private def dispatchAsPayload(importedService: ImportedService, messageBody: SoapMessageStream, mdFeature: Option[MessageDumpingFeature]) = {
    logger.debug(s"Requesting '$soapAction' at '$location'$clientCertificateMessage")
    val dispatcher = createDispatcher(importedService, classOf[Source], Service.Mode.PAYLOAD, messageBody.isMtomMessage, mdFeature)

    dispatcher.getRequestContext.putAll(getRequestContext(importedService.sslContext))
    val source = try {
      val request = new StreamSource(messageBody.stream)
      if (requestInfo.callAsOneWayService) {
        withPrivileged {
          dispatcher.invokeOneWay(request)
        }
        validateStatusCode(dispatcher.getResponseContext.get(javax.xml.ws.handler.MessageContext.HTTP_RESPONSE_CODE).asInstanceOf[Integer])
        null
      } else {
        withPrivileged {
          dispatcher.invoke(request).asInstanceOf[SAXSource]
        }
      }
    } finally {
      // The first dumped message is the request; only the response is traced
      mdFeature.foreach { feature =>
        feature.nextMessage()
        logger.trace(feature.nextMessage())
      }
    }

    logger.debug(s"Response received from '$soapAction' at '$location'")

    source
  }

  /**
   * Schema validation is added only when requested and the message is not MTOM, so the validation
   * and MTOM features are never both present. The dumping feature comes first when there is one.
   */
  private def createDispatcher[T](importedService: ImportedService, classType: Class[T], mode: Service.Mode, isMtomMessage: Boolean, mdFeature: Option[MessageDumpingFeature]): Dispatch[T] = {
    val features = ArrayBuffer[WebServiceFeature]()
    mdFeature.foreach(features += _)
    if (requestInfo.shouldValidate && !isMtomMessage) {
      features += new SchemaValidationFeature(classOf[WebserviceValidationErrorHandler])
    }
    if (isMtomMessage) {
      features += new MTOMFeature()
    }
    importedService.service.createDispatch(importedService.port, classType, mode, features.toSeq: _*)
  }

  /**
   * Sets the endpoint address and enables SOAPAction with the configured action. The timeout is
   * given in seconds and stored in milliseconds, so 30 becomes 30000. A zero or negative timeout
   * leaves Metro's default in place.
   */
  private def getRequestContext(sslContext: Option[SslContext]) = {
    val requestContext = mutable.Map[String, AnyRef]()

    requestContext += javax.xml.ws.BindingProvider.ENDPOINT_ADDRESS_PROPERTY -> location.toString
    requestContext += javax.xml.ws.BindingProvider.SOAPACTION_USE_PROPERTY -> true.asInstanceOf[AnyRef]
    requestContext += javax.xml.ws.BindingProvider.SOAPACTION_URI_PROPERTY -> soapAction
    if (requestInfo.requestTimeout > 0) {
      requestContext += "com.sun.xml.ws.request.timeout" -> (requestInfo.requestTimeout * 1000).asInstanceOf[AnyRef]
    }
    sslContext.foreach { context =>
      requestContext += "com.sun.xml.ws.transport.https.client.SSLSocketFactory" -> context.socketFactory
    }
    if (requestInfo.useHttpAuthentication) {
      requestContext += javax.xml.ws.BindingProvider.USERNAME_PROPERTY -> requestInfo.httpAuthenticationUserName
      requestContext += javax.xml.ws.BindingProvider.PASSWORD_PROPERTY -> requestInfo.httpAuthenticationPassword
    }
    // HTTP_REQUEST_HEADERS expects each header name to map to a list of values, so every custom
    // header becomes a one-element list.
    val headers = (requestInfo.customHttpHeaders.headers toBreakoutMap {
      case (key, value) => key -> util.Collections.singletonList(value)
    }).asJava
    requestContext += javax.xml.ws.handler.MessageContext.HTTP_REQUEST_HEADERS -> headers

    requestContext.asJava
  }

  /**
   * Builds a suffix for the debug request log. It is an empty string when the imported service has
   * no SSL context.
   */
  private def clientCertificateMessage = {
    requestInfo.importedService.get.sslContext.fold("") { c => s" using client certificate ${c.clientCertificateFilePath}" }
  }
}
