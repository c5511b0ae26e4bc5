package com.dravivo.integration.rest.odata

import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.service.DocProcessors
import com.dravivo.logging.ILogNode

import scala.util.matching.Regex

class ODataDocProcessors(integration: InternalIntegration, val logger: ILogNode) extends DocProcessors {

  override val processors: Vector[(Regex, Processor)] =
    requiredResources ++ Vector(
      "^$".r        -> serveIndexContent
    )

  private def serveIndexContent: Processor = {
    val resources = integration.model.oDataServicesByPath

    val body =
      if (resources.isEmpty) {
        <p>Currently, there are no published resources available.</p>
      } else {
        <ul>{resources.map { case (path, _) =>
          <li><a href={"../" + IntegrationConstants.ODataHandler + path}>{path}</a></li>
        }}</ul>
      }

    serveApiDoc("Published OData Resources", body.mkString)
  }

}
