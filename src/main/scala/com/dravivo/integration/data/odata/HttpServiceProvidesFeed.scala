/*
 * Builds a ProvidesFeedByHttp for each consumed OData service, reusing HTTP clients from a cache
 * keyed by connection settings. The logger, cleanup period and client cache are created lazily on
 * first use.
 */
package com.dravivo.integration.data.odata

import com.dravivo.http.LoggableHttpClientCacheImpl
import com.dravivo.integration.data.internal.InternalIntegrationDataShared

class HttpServiceProvidesFeed(integrationData: InternalIntegrationDataShared) extends ServiceProvidesFeed {
  private lazy val logger = integrationData.core.getLogger(LogNodes.ODataConsume)
  private lazy val cleanupAfter = integrationData.http.configuration.getCleanupAfter
  private lazy val clients = new LoggableHttpClientCacheImpl(
    builder = integrationData.http.httpClientBuilder,
    cleanupAfter = cleanupAfter,
    logger = logger
  )

  override def fromService(service: ConsumedODataService): ProvidesFeed = {
    val host = service.serviceUrl.toUri.getHost
    // Services that differ in host, timeout, proxy or the host's SSL context get separate clients,
    // while matching ones share one.
    val key = (
      host,
      service.timeout,
      service.proxyConfiguration,
      integrationData.http.configuration.sslContext(host)
    )
    new ProvidesFeedByHttp(
      clients.get(key),
      service.oDataVersion
    )
  }
}
