// Host stand-in: builds the HTTP clients of the executor on Apache HttpClient 4 (see README,
// "Host stand-in").
package com.dravivo.http

import com.dravivo.http.configuration.{HttpConfiguration, InternalProxyConfiguration, ProxyOverride, ProxyWithCredentials}
import org.apache.http.HttpHost
import org.apache.http.auth.{AuthScope, UsernamePasswordCredentials}
import org.apache.http.impl.client.BasicCredentialsProvider
import org.apache.http.client.config.RequestConfig
import org.apache.http.impl.client.HttpClients

class HttpClientBuilder(configuration: HttpConfiguration) {
  /** A client with the timeout in seconds (0: none), the client certificate and the proxy of the settings. */
  def build(timeoutSeconds: Int, sslContext: Option[SslContext]): HttpExecutor = build(timeoutSeconds, sslContext, None)

  /** As above, with the call's own proxy (or none) in place of the settings' proxy when one is given. */
  def build(timeoutSeconds: Int, sslContext: Option[SslContext], proxy: Option[InternalProxyConfiguration]): HttpExecutor = {
    val millis = timeoutSeconds * 1000
    val config = RequestConfig.custom().setConnectTimeout(millis).setSocketTimeout(millis).setConnectionRequestTimeout(millis)
    val builder = HttpClients.custom()
    def useProxy(host: String, port: Int, user: Option[String], password: Option[String]): Unit = {
      config.setProxy(new HttpHost(host, port))
      user.foreach { u =>
        val credentials = new BasicCredentialsProvider
        credentials.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(u, password.getOrElse("")))
        builder.setDefaultCredentialsProvider(credentials)
      }
    }
    proxy.getOrElse(configuration.proxyConfiguration) match {
      case ProxyWithCredentials(host, port, _, _) => config.setProxy(new HttpHost(host, port))
      case ProxyOverride(Some(host), port, user, password) => useProxy(host, port.getOrElse(80), user, password)
      case _ =>
    }
    sslContext.foreach(s => builder.setSSLSocketFactory(s.socketFactory))
    new HttpExecutor(builder.setDefaultRequestConfig(config.build()).build())
  }
}
