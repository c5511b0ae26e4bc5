// Host stand-in: the runtime's settings, read from a properties file and system properties
// (see README, "Host stand-in").
package com.dravivo.basis.conf

import java.io.File

class Configuration(settings: Map[String, String]) {
  def get(name: String): Option[String] = settings.get(name).filter(_.nonEmpty)

  /** A constant of the app model, set as the setting "constants.<Module.Constant>". */
  def getMicroflowConstant(name: String): Option[String] = Option(name).flatMap(n => get("constants." + n))

  def getHttpPort: Int = get("http.port").fold(8080)(_.toInt)

  /** The application root URL, ending in a slash. */
  def getApplicationRootUrl: String = {
    val url = get("application.root.url").getOrElse(s"http://127.0.0.1:$getHttpPort/")
    if (url.endsWith("/")) url else url + "/"
  }

  def isInDevelopment: Boolean = get("dtap.mode").forall(_ == "D")

  def getEnableGuestLogin: Boolean = get("enable.guest.login").contains("true")

  def getBasePath: String = get("base.path").getOrElse(new File(".").getAbsolutePath)

  def getTempPath: File = new File(get("temp.path").getOrElse(System.getProperty("java.io.tmpdir")))

  /** rounding.mode: a name of BigDecimal.RoundingMode, HALF_UP by default. */
  def getRoundingMode: BigDecimal.RoundingMode.RoundingMode =
    BigDecimal.RoundingMode.withName(get("rounding.mode").getOrElse("HALF_UP"))

  /** The value of a constant of the app model: the setting "constants.<qualified name>", else null. */
  def getConstantValue(name: String): AnyRef = get("constants." + name).orNull

  /** The interval of the cluster manager's actions (unblocking users among them), in milliseconds. */
  def getClusterManagerActionInterval: Long = get("cluster.manager.action.interval").fold(300000L)(_.toLong)

  def shouldTrackWebServiceUserLastLogin: Boolean = get("track.webservice.user.last.login").contains("true")

  def getLogLevel: Int = get("log.level").fold(2)(_.toInt)
}
