/*
 * Turns a request's proxy option into an optional proxy configuration for an outgoing call made
 * from a microflow. OVERRIDE evaluates each configured expression in the microflow's scope and
 * assembles the settings from the results. NOPROXY gives an explicit NoProxy. DEFAULTPROXY gives
 * None, meaning no per-request proxy setting is supplied.
 */
package com.dravivo.integration.http

import com.dravivo.http.configuration.{InternalProxyConfiguration, NoProxy}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.microflow.{ExpressionParser, MicroflowExpression}
import com.dravivo.integration.model.microflows.{ModelProxyConfiguration, ModelRequestProxyType}
import com.dravivo.basis.value.{BooleanValue, LongValue}
import com.dravivo.integration.util.StringUtil._
import com.dravivo.modules.microflowengine.microflow.Microflow

object ProxyConfiguration {

  def apply(integration: InternalIntegration,
            proxyOption: ModelRequestProxyType,
            proxyConfiguration: ModelProxyConfiguration,
            microflow: Microflow): Option[InternalProxyConfiguration] =
    proxyOption match {
      case ModelRequestProxyType.OVERRIDE =>
        // Declared implicit so the MicroflowExpression constructions below pick it up.
        implicit val parser: ExpressionParser = new ExpressionParser(integration.component)

        val hostExpression = proxyConfiguration.hostExpression.toOption
        val portExpression = proxyConfiguration.portExpression.toOption
        val usernameExpression = proxyConfiguration.usernameExpression.toOption
        val passwordExpression = proxyConfiguration.passwordExpression.toOption
        val useConfigurationExpression = proxyConfiguration.useConfigurationExpression.toOption

        val host = hostExpression.flatMap(new MicroflowExpression(_).evaluateToString(Some(microflow)))
        // Only a LongValue result is used: an expression giving 8080 sets port Some(8080), while
        // any other value type leaves the port None.
        val port = portExpression.flatMap(new MicroflowExpression(_).evaluate(Some(microflow)).collectFirst {
          case l: LongValue => l.value.toInt
        })
        val username = usernameExpression.flatMap(new MicroflowExpression(_).evaluateToString(Some(microflow)))
        val password = passwordExpression.flatMap(new MicroflowExpression(_).evaluateToString(Some(microflow)))
        val useConfiguration = useConfigurationExpression.flatMap(new MicroflowExpression(_).evaluate(Some(microflow)))

        // If the use-configuration expression is absent or evaluates to nothing, the result is
        // None. True builds a configuration from whichever of host, port, username and password
        // evaluated, each possibly None. False yields NoProxy.
        useConfiguration.map {
          case x: BooleanValue if x.value =>
            InternalProxyConfiguration(host, port, username, password)
          case x: BooleanValue if !x.value => NoProxy
        }

      case ModelRequestProxyType.NOPROXY => Some(NoProxy)

      case ModelRequestProxyType.DEFAULTPROXY => None
    }
}
