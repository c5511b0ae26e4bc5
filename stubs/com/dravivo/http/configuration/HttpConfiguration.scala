// Host stand-in: the runtime's HTTP client settings (see README, "Host stand-in"): http.client.cleanup.after
// (seconds), http.proxy.host/port/user/password; client certificates are not configured.
package com.dravivo.http.configuration

import com.dravivo.basis.conf.Configuration
import com.dravivo.http.SslContext

sealed trait ProxyConfiguration
case object NoProxy extends ProxyConfiguration with InternalProxyConfiguration
case class ProxyWithCredentials(host: String, port: Int, user: String, password: String) extends ProxyConfiguration

/** The proxy of one call, instead of the settings' proxy: none (NoProxy) or its own. */
trait InternalProxyConfiguration
case class ProxyOverride(host: Option[String], port: Option[Int], user: Option[String], password: Option[String])
  extends InternalProxyConfiguration

object InternalProxyConfiguration {
  def apply(host: Option[String], port: Option[Int], user: Option[String], password: Option[String]): InternalProxyConfiguration =
    ProxyOverride(host, port, user, password)
}

class HttpConfiguration(settings: Configuration) {
  def getCleanupAfter: Int = settings.get("http.client.cleanup.after").fold(300)(_.toInt)

  def proxyConfiguration: ProxyConfiguration = settings.get("http.proxy.host") match {
    case Some(host) => ProxyWithCredentials(host, settings.get("http.proxy.port").fold(80)(_.toInt),
      settings.get("http.proxy.user").orNull, settings.get("http.proxy.password").getOrElse(""))
    case None => NoProxy
  }

  /** The client certificate for calls of the named service. */
  def sslContext(name: String): Option[SslContext] = None
}
