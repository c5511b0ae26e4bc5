// Host stand-in: the runtime's HTTP service (see README, "Host stand-in").
package com.dravivo.http.internal

import com.dravivo.basis.conf.Configuration
import com.dravivo.http.HttpClientBuilder
import com.dravivo.http.configuration.HttpConfiguration
import com.dravivo.m2ee.api.IMxRuntimeRequest

class InternalHttp(settings: Configuration) {
  def getApplicationRootUrl: String = settings.getApplicationRootUrl

  /** The HTTP client settings. */
  val configuration: HttpConfiguration = new HttpConfiguration(settings)

  val httpClientBuilder: HttpClientBuilder = new HttpClientBuilder(configuration)

  val logger: com.dravivo.logging.ILogNode = new com.dravivo.logging.LogNode("HTTP", settings.getLogLevel)

  /** The root URL as the request reached this app: scheme, host and port, ending in a slash. */
  def getRootUrl(request: IMxRuntimeRequest): String = {
    val r = request.getHttpServletRequest
    s"${r.getScheme}://${r.getServerName}:${r.getServerPort}/"
  }
}
