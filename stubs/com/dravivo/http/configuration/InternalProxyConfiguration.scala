// Host stand-in: the proxy settings of an HTTP call (see README, "Host stand-in").
package com.dravivo.http.configuration

trait InternalProxyConfiguration

case class ProxyConfiguration(host: Option[String], port: Option[Int], user: Option[String], password: Option[String])
  extends InternalProxyConfiguration

object InternalProxyConfiguration {
  def apply(host: Option[String], port: Option[Int], user: Option[String], password: Option[String]): InternalProxyConfiguration =
    ProxyConfiguration(host, port, user, password)
}

case object NoProxy extends InternalProxyConfiguration
