package com.dravivo.integration.http

import java.net.ProxySelector

import com.dravivo.integration.util.PrivilegedUtil._
import org.apache.http.client.methods.HttpRequestBase
import org.apache.http.impl.client.{DefaultHttpClient => ApacheDefaultHttpClient}
import org.apache.http.impl.conn.ProxySelectorRoutePlanner

trait DefaultHttpClient extends HttpClient {
  override protected def execute(request: HttpRequestBase): HttpResponse = {
    withPrivileged(HttpResponse(getClient.execute(request))).get
  }

  /**
   * A new Apache client is built on every execute call, so no client or connection manager is
   * shared between requests.
   */
  private def getClient: org.apache.http.client.HttpClient = {
    val client = new ApacheDefaultHttpClient
    // Routes use the JVM-wide default ProxySelector, so system proxy settings apply.
    val routePlanner = new ProxySelectorRoutePlanner(client.getConnectionManager.getSchemeRegistry, ProxySelector.getDefault)
    client.setRoutePlanner(routePlanner)
    client
  }
}
