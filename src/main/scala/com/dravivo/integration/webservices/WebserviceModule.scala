/*
 * Declares what the web service module offers: handling calls to published services and requests
 * for their documentation, imported service definitions in a string-keyed map, a shared HTTP
 * client cache, and the URLs of the call and documentation handlers.
 */
package com.dravivo.integration.webservices

import com.dravivo.http.LoggableHttpClientCache
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.webservices.call.ImportedWebserviceDefinition
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

trait WebserviceModule {

  val integration: InternalIntegration

  def handleWebserviceCall(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String)

  /**
   * Serves the documentation pages of the published services (the 027 WSDocumentationRequestHandler
   * hands its requests here).
   */
  def handleWebserviceDocCall(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit

  val importedWebserviceDefinitions: Map[String, ImportedWebserviceDefinition]

  val httpClientCache: LoggableHttpClientCache

  /**
   * Needs no request, unlike the two URL methods below.
   */
  def getWebserviceHandlerURLFromConfiguration: String

  def getWebserviceHandlerURL(request: IMxRuntimeRequest): String

  def getWebserviceDocHandlerURL(request: IMxRuntimeRequest): String

}
