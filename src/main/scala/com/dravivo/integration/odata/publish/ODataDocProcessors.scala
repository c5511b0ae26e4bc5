package com.dravivo.integration.odata.publish

import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.rest.publish.DocProcessors
import com.dravivo.logging.ILogNode

import scala.util.matching.Regex

/** The index of odata-doc/: each published OData service with its root, its $metadata and its documentation. */
class ODataDocProcessors(integration: InternalIntegration)(val logger: ILogNode) extends DocProcessors {

  override val processors: Vector[(Regex, Processor)] =
    requiredResources ++ Vector(
      "^$".r -> serveIndexContent
    )

  private def serveIndexContent: Processor = {
    val services = integration.model.oDataServicesByPath.toSeq.sortBy(_._1)

    val body =
      if (services.isEmpty) {
        <p>Currently, there are no published resources available.</p>
      } else {
        <ul>{services.map { case (path, service) =>
          <li>{service.name}: <a href={"../" + IntegrationConstants.ODataHandler + path + "/"}>{path}</a>
            (<a href={"../" + IntegrationConstants.ODataHandler + path + "/$metadata"}>$metadata</a>,
            <a href={path}>API documentation</a>,
            <a href={path + "/" + ODataOpenApiProcessors.FileName}>OpenAPI</a>)</li>
        }}</ul>
      }

    serveApiDoc("Published OData Resources", body.mkString)
  }
}
