/*
 * Sends a request with a fresh Apache client whose routes follow the JVM default ProxySelector,
 * and ties the lifetime of the client's connection manager to the response body.
 */
package com.dravivo.integration.http

import java.io.FilterInputStream
import java.net.ProxySelector

import com.dravivo.integration.util.PrivilegedUtil._
import org.apache.http.client.methods.HttpRequestBase
import org.apache.http.impl.client.{DefaultHttpClient => ApacheDefaultHttpClient}
import org.apache.http.impl.conn.ProxySelectorRoutePlanner

trait DefaultHttpClient extends HttpClient {
  override protected def execute(request: HttpRequestBase): HttpResponse = {
    withPrivileged {
      // A new client and connection manager are made on every call, so nothing is shared between
      // requests.
      val client = getClient
      // The connection manager is shut down when the content is closed, at once without content or on failure.
      val response = try HttpResponse(client.execute(request)) catch {
        case e: Throwable => client.getConnectionManager.shutdown(); throw e
      }
      if (response.content == null) {
        client.getConnectionManager.shutdown()
        response
      } else response.copy(content = new FilterInputStream(response.content) {
        override def close(): Unit = try super.close() finally client.getConnectionManager.shutdown()
      })
    }.get
  }

  private def getClient: org.apache.http.client.HttpClient = {
    val client = new ApacheDefaultHttpClient
    val routePlanner = new ProxySelectorRoutePlanner(client.getConnectionManager.getSchemeRegistry, ProxySelector.getDefault)
    client.setRoutePlanner(routePlanner)
    client
  }
}
