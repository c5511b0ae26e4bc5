// Host stand-in: the proxy settings of an HTTP call (see README, "Host stand-in").
package com.dravivo.http.configuration

trait InternalProxyConfiguration

object InternalProxyConfiguration {
  def apply(host: Option[String], port: Option[Int], user: Option[String], password: Option[String]): InternalProxyConfiguration =
    ProxyWithCredentials(host.orNull, port.getOrElse(80), user.orNull, password.getOrElse(""))
}
