// Host stand-in: a cache of HTTP clients (see README, "Host stand-in").
package com.dravivo.http

import com.dravivo.logging.ILogNode
import org.apache.http.impl.client.HttpClientBuilder
import scala.collection.concurrent.TrieMap

/** One client per key (host, timeout, proxy, SSL context), built on first use. */
class LoggableHttpClientCacheImpl(builder: () => HttpClientBuilder, cleanupAfter: Long, logger: ILogNode) {
  private val clients = TrieMap.empty[Any, HttpExecutor]

  def get(key: Any): HttpExecutor = clients.getOrElseUpdate(key, {
    logger.debug(s"New HTTP client for $key")
    new HttpExecutor(builder().build())
  })
}
