/*
 * Contract for a module that exposes imported webservice definitions by name and a shared HTTP
 * client cache.
 */
package com.dravivo.integration.webservices.call

import com.dravivo.http.LoggableHttpClientCache

trait ConsumedWebserviceModule {

  val importedWebserviceDefinitions: Map[String, ImportedWebserviceDefinition]

  val httpClientCache: LoggableHttpClientCache

}
