// Host stand-in: builds the HTTP clients of the executor on Apache HttpClient 4 (see README,
// "Host stand-in").
package com.dravivo.http

import com.dravivo.http.configuration.{HttpConfiguration, ProxyWithCredentials}
import org.apache.http.HttpHost
import org.apache.http.client.config.RequestConfig
import org.apache.http.impl.client.HttpClients

class HttpClientBuilder(configuration: HttpConfiguration) {
  /** A client with the timeout in seconds (0: none), the client certificate and the proxy of the settings. */
  def build(timeoutSeconds: Int, sslContext: Option[SslContext]): HttpExecutor = {
    val millis = timeoutSeconds * 1000
    val config = RequestConfig.custom().setConnectTimeout(millis).setSocketTimeout(millis).setConnectionRequestTimeout(millis)
    val builder = HttpClients.custom()
    configuration.proxyConfiguration match {
      case ProxyWithCredentials(host, port, _, _) => config.setProxy(new HttpHost(host, port))
      case _ =>
    }
    sslContext.foreach(s => builder.setSSLSocketFactory(s.socketFactory))
    new HttpExecutor(builder.setDefaultRequestConfig(config.build()).build())
  }
}
