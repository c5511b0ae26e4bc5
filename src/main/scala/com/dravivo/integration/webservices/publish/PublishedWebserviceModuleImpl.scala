/*
 * Implements the published-service contract over a map from string keys to integer-keyed versioned
 * services. One XML stream reader factory is built per module, and each incoming call gets a fresh
 * WebserviceCallHandler that shares it. URLs join a root URL with the handler path constants. The
 * companion returns a module only when the map is non-empty.
 */
package com.dravivo.integration.webservices.publish

import com.dravivo.integration.IntegrationConstants.{WebServiceDocumentationHandler, WebServiceHandler}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.webservices.ModelVersionedService
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.integration.webservices.publish.handling.{WebserviceCallHandler, XMLStreamReaderFactoryImpl}
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

/**
 * The constructor is visible only inside the webservices package, so other code goes through the
 * companion's apply.
 */
class PublishedWebserviceModuleImpl private[webservices] (val integration: InternalIntegration, val publishedServices: Map[String, Map[Int, ModelVersionedService]]) extends PublishedWebserviceModule {

  private val xmlStreamReaderFactory = new XMLStreamReaderFactoryImpl(integration)

  override def hasPublishedServices: Boolean = {
    publishedServices.nonEmpty
  }

  override def handleWebserviceCall(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit = {
    new WebserviceCallHandler(integration, xmlStreamReaderFactory, publishedServices)
      .processRequest(request, response, path)
  }

  /**
   * Takes the configured application root, so no request is needed; the two methods below take the
   * root from the incoming request instead.
   */
  override def getWebserviceHandlerURLFromConfiguration: String =
    integration.http.getApplicationRootUrl concatUrl WebServiceHandler

  override def getWebserviceHandlerURL(request: IMxRuntimeRequest): String =
    integration.http.getRootUrl(request) concatUrl WebServiceHandler

  override def getWebserviceDocHandlerURL(request: IMxRuntimeRequest): String =
    integration.http.getRootUrl(request) concatUrl WebServiceDocumentationHandler

}

object PublishedWebserviceModuleImpl {

  def apply(integration: InternalIntegration, publishedServices: Map[String, Map[Int, ModelVersionedService]]): Option[PublishedWebserviceModuleImpl] = {
    // An empty map yields None, so a module obtained here reports hasPublishedServices as true.
    Option.when(publishedServices.nonEmpty)(new PublishedWebserviceModuleImpl(integration, publishedServices))
  }
}
