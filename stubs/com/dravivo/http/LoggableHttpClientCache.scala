// Host stand-in: a cache of HTTP clients, one per host, timeout, client certificate and proxy;
// a client unused for longer than the clean-up time is closed (see README, "Host stand-in").
package com.dravivo.http

import com.dravivo.http.configuration.InternalProxyConfiguration
import com.dravivo.logging.ILogNode

import scala.collection.mutable

trait LoggableHttpClientCache {
  /** (host, timeout in seconds, then the client certificate and the proxy, each optional) */
  def get(key: (String, Int, Option[Any], Option[Any])): HttpExecutor
}

class LoggableHttpClientCacheImpl(builder: HttpClientBuilder, cleanupAfter: Int, logger: ILogNode) extends LoggableHttpClientCache {
  private val clients = mutable.Map.empty[(String, Int, Option[Any], Option[Any]), (HttpExecutor, Long)]

  override def get(key: (String, Int, Option[Any], Option[Any])): HttpExecutor = synchronized {
    val now = System.currentTimeMillis()
    clients.filterInPlace { case (k, (client, used)) =>
      val keep = k == key || now - used <= cleanupAfter * 1000L
      if (!keep) { logger.debug(s"Closing unused HTTP client for ${k._1}"); client.close() }
      keep
    }
    val client = clients.get(key).map(_._1).getOrElse {
      logger.debug(s"New HTTP client for ${key._1}")
      val parts = Seq(key._3, key._4).flatten
      builder.build(key._2, parts.collectFirst { case s: SslContext => s }, parts.collectFirst { case p: InternalProxyConfiguration => p })
    }
    clients.put(key, (client, now))
    client
  }
}
