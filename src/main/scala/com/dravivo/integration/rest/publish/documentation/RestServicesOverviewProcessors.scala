package com.dravivo.integration.rest.publish.documentation

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.rest.publish.DocProcessors
import com.dravivo.logging.ILogNode

import scala.util.matching.Regex
import scala.xml.Group

class RestServicesOverviewProcessors(integration: InternalIntegration, val logger: ILogNode) extends DocProcessors {

  override val processors: Vector[(Regex, Processor)] = requiredResources ++ Vector(
    """^$""".r -> serveIndexContent
  )

  private def serveIndexContent: Processor = {
    val listItems = integration.model.restServices.groupBy(_.getServiceName).map {
      case (name, versions) if versions.length == 1 =>
        <li><a href={"./" + versions.head.getPath.stripSuffix("/")}>{ name }</a></li>

      case (name, versions) =>
            <li>
              { name }
              <ul>{
                versions.map { v =>
                  <li><a href={"./" + v.getPath.stripSuffix("/")}>version { v.getVersion }</a></li>
                }
              }</ul>
            </li>
    }

    val body = Group(Seq(
      xml.Text("\n      "),
      <p>This server publishes the following REST services:</p>,
      xml.Text("\n      "),
      <ul>{listItems}</ul>,
      xml.Text("\n    ")
    ))

    serveApiDoc("REST Services", body.mkString)
  }

}

object RestServicesOverviewProcessors {
  def apply(integration: InternalIntegration, logger: ILogNode): Option[RestServicesOverviewProcessors] =
    Option.when(integration.model.restServices.nonEmpty)(new RestServicesOverviewProcessors(integration, logger))
}
