// Host stand-in: the runtime's HTTP service (see README, "Host stand-in").
package com.dravivo.http.internal

import com.dravivo.basis.conf.Configuration
import com.dravivo.m2ee.api.IMxRuntimeRequest

class InternalHttp(configuration: Configuration) {
  def getApplicationRootUrl: String = configuration.getApplicationRootUrl

  /** The root URL as the request reached this app: scheme, host and port, ending in a slash. */
  def getRootUrl(request: IMxRuntimeRequest): String = {
    val r = request.getHttpServletRequest
    s"${r.getScheme}://${r.getServerName}:${r.getServerPort}/"
  }
}
