/*
 * Implements the web service module over a fixed set of published and imported services.
 * Construction builds the shared HTTP client cache, installs a process-wide proxy authenticator
 * when the proxy configuration carries credentials, and turns imported services into definitions
 * keyed by their own name. Each call or documentation request gets a new handler, and call
 * handlers share one XML stream reader factory.
 */
package com.dravivo.integration.webservices

import java.net.{Authenticator, PasswordAuthentication}

import com.dravivo.http.{LoggableHttpClientCache, LoggableHttpClientCacheImpl}
import com.dravivo.http.configuration.ProxyWithCredentials
import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.webservices._
import com.dravivo.integration.webservices.call.ImportedWebserviceDefinition
import com.dravivo.integration.webservices.publish.PublishedWebserviceModuleImpl
import com.dravivo.integration.webservices.publish.documentation.WebserviceDocHandler
import com.dravivo.integration.webservices.publish.handling.{WebserviceCallHandler, XMLStreamReaderFactoryImpl}
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.integration.util.StringUtil._

class WebserviceModuleImpl(val integration: InternalIntegration,
                           val publishedServices: Map[String, Map[Int, ModelVersionedService]],
                           val importedWebServices: Map[String, ModelImportedWebService]
                          ) extends WebserviceModule {

  private val logger = integration.core.getLogger(IntegrationConstants.WebServicesLogNodeName)
  /**
   * Created once and shared by every call handler that handleWebserviceCall builds.
   */
  private val xmlStreamReaderFactory = new XMLStreamReaderFactoryImpl(integration)

  override val httpClientCache: LoggableHttpClientCache = new LoggableHttpClientCacheImpl(
    integration.http.httpClientBuilder,
    integration.http.configuration.getCleanupAfter,
    logger)

  // Runs during construction; Authenticator.setDefault is JVM-wide, so it also affects connections
  // made outside this module, and a later call replaces it.
  setProxySecurity()

  def handleWebserviceCall(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String) {
    new WebserviceCallHandler(integration, xmlStreamReaderFactory, publishedServices).processRequest(request, response, path)
  }

  /**
   * A fresh documentation handler is created for every call; it takes its handler URLs from a
   * published web service module over the same services.
   */
  def handleWebserviceDocCall(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit =
    new WebserviceDocHandler(integration, publishedServices, new PublishedWebserviceModuleImpl(integration, publishedServices))
      .processRequest(request, response, path)

  /**
   * The input keys are dropped and each entry is rekeyed by its definition name, so if two
   * imported services yield the same name only one survives.
   */
  val importedWebserviceDefinitions: Map[String, ImportedWebserviceDefinition] = {
    importedWebServices map {
      case (_, importedWebService) =>
        val importedWebserviceDefinition = ImportedWebserviceDefinition(integration, importedWebService)
        (importedWebserviceDefinition.name, importedWebserviceDefinition)
    }
  }

  /**
   * Uses the configured application root, so it needs no request; the two methods below take the
   * root from the incoming request instead.
   */
  def getWebserviceHandlerURLFromConfiguration: String = integration.http.getApplicationRootUrl concatUrl IntegrationConstants.WebServiceHandler

  def getWebserviceHandlerURL(request: IMxRuntimeRequest): String = integration.http.getRootUrl(request) concatUrl IntegrationConstants.WebServiceHandler

  def getWebserviceDocHandlerURL(request: IMxRuntimeRequest): String = integration.http.getRootUrl(request) concatUrl IntegrationConstants.WebServiceDocumentationHandler

  private def setProxySecurity(): Unit = {

    integration.http.configuration.proxyConfiguration match {
      case ProxyWithCredentials(host, port, user, password) => {
        logger.debug(s"Using proxy credentials '$user' for proxy '$host:$port'")
        // Answers only proxy challenges; for any other requestor type it returns null, meaning no
        // credentials are offered.
        Authenticator.setDefault(new Authenticator() {

          // evaluated per request, since the requestor type is only known while a request is being answered
          private def passwordAuthentication = getRequestorType match {
            // A new char array is made from the password on each challenge.
            case Authenticator.RequestorType.PROXY => Some(new PasswordAuthentication(user, password.toCharArray))
            case _ => None
          }

          override def getPasswordAuthentication: PasswordAuthentication = {
            passwordAuthentication.orNull
          }
        })
      }
      case _ => {
        // no proxy, or proxy without auth.. leave as is
      }
    }
  }

  // Logged last, once every val above is set and the authenticator installed.
  logger.debug("WebservicesModule initialized")

}
