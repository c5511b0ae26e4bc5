/*
 * Builds the consumed-webservice module only when at least one imported service exists. It creates
 * an HTTP client cache from the integration's HTTP settings and turns each imported service into a
 * definition keyed by its own name. Construction runs in declaration order: logger, cache, proxy
 * authenticator, then definitions.
 */
package com.dravivo.integration.webservices.call

import java.net.{Authenticator, PasswordAuthentication}

import com.dravivo.http.configuration.ProxyWithCredentials
import com.dravivo.http.{LoggableHttpClientCache, LoggableHttpClientCacheImpl}
import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.webservices.ModelImportedWebService

object ConsumedWebserviceModuleImpl {
  def apply(
      integration: InternalIntegration,
      importedWebServices: Map[String, ModelImportedWebService]
  ): Option[ConsumedWebserviceModuleImpl] = {

    // An empty map yields None, so callers get no module rather than one with no definitions.
    Option.when(importedWebServices.nonEmpty) { new ConsumedWebserviceModuleImpl(integration, importedWebServices) }
  }
}

class ConsumedWebserviceModuleImpl private[webservices] (
    val integration: InternalIntegration,
    val importedWebServices: Map[String, ModelImportedWebService]
) extends ConsumedWebserviceModule {

  private val logger = integration.core.getLogger(IntegrationConstants.WebServicesLogNodeName)
  override val httpClientCache: LoggableHttpClientCache = new LoggableHttpClientCacheImpl(
    integration.http.httpClientBuilder,
    integration.http.configuration.getCleanupAfter,
    logger
  )

  // This call must stay below the logger field: vals initialize in order, and the logger would
  // still be null here otherwise.
  setProxySecurity()

  val importedWebserviceDefinitions: Map[String, ImportedWebserviceDefinition] =
    importedWebServices map { case (_, importedWebService) =>
      val definition = {
        ImportedWebserviceDefinition.apply(
          integration,
          importedWebService
        )
      }

      // Entries are keyed by the definition's name, not the incoming map key, so two services with
      // the same name leave only one entry.
      definition.name -> definition
    }

  logger.debug("ConsumedWebservicesModule initialized")

  private def setProxySecurity(): Unit = {
    integration.http.configuration.proxyConfiguration match {
      case ProxyWithCredentials(host, port, user, password) =>
        logger.debug(s"Using proxy credentials '$user' for proxy '$host:$port'")

        // This replaces the JVM-wide default authenticator, so it affects every connection in the
        // process, not just webservice calls.
        Authenticator.setDefault(
          new Authenticator() {
            // Evaluated per request, as the requestor type is only known while a request is being authenticated
            private def passwordAuthentication =
              if (Authenticator.RequestorType.PROXY == getRequestorType) {
                Some(new PasswordAuthentication(user, password.toCharArray))
              } else {
                None
              }

            override def getPasswordAuthentication: PasswordAuthentication = {
              passwordAuthentication.orNull
            }
          }
        )
      case _ =>
    }
  }

}
