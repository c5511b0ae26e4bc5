// Host stand-in: the runtime's HTTP service (see README, "Host stand-in").
package com.dravivo.http.internal

import com.dravivo.basis.conf.Configuration
import com.dravivo.m2ee.api.IMxRuntimeRequest

class InternalHttp(settings: Configuration) {
  /** The HTTP client settings. */
  object configuration {
    def getCleanupAfter: Long = settings.get("http.client.cleanup.after").fold(60000L)(_.toLong)
    def sslContext(host: String): javax.net.ssl.SSLContext = javax.net.ssl.SSLContext.getDefault
  }

  def httpClientBuilder: () => org.apache.http.impl.client.HttpClientBuilder =
    () => org.apache.http.impl.client.HttpClientBuilder.create()

  def getApplicationRootUrl: String = settings.getApplicationRootUrl

  /** The root URL as the request reached this app: scheme, host and port, ending in a slash. */
  def getRootUrl(request: IMxRuntimeRequest): String = {
    val r = request.getHttpServletRequest
    s"${r.getScheme}://${r.getServerName}:${r.getServerPort}/"
  }
}
