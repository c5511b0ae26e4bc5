package com.dravivo.integration.service

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.logging.ILogNode

import scala.util.matching.Regex

class ApiDocProcessors(integration: InternalIntegration, val logger: ILogNode) extends DocProcessors {

  override val processors: Vector[(Regex, Processor)] =
    requiredResources ++ Vector(
      "^$".r        -> serveIndexContent
    )

  private def serveIndexContent: Processor = {
    val body =
      <ul>
        { if (integration.model.restServices.nonEmpty)
        <li><a href="../rest-doc/">REST documentation</a></li>
        }
        { if (integration.model.oDataServicesByPath.nonEmpty)
        <li><a href="../odata-doc/">OData API documentation</a></li>
        }
        { if (integration.model.publishedVersionsByService.nonEmpty)
        <li><a href="../ws-doc/">SOAP Web Service documentation</a></li>
        }
      </ul>
    serveApiDoc("Dravivo API documentation", body.mkString)
  }

}
