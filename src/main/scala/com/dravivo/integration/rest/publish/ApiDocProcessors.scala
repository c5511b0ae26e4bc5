package com.dravivo.integration.rest.publish

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.logging.ILogNode

import scala.util.matching.Regex

class ApiDocProcessors private[publish] (docs: Seq[(String, String)], val logger: ILogNode)
    extends DocProcessors {

    private def serveIndexContent: Processor = {
        val body = <ul>{docs.map { case (href, text) => <li><a href={href}>{text}</a></li> }}</ul>
        serveApiDoc("Dravivo API documentation", body.mkString)
    }

    override val processors: Vector[(Regex, Processor)] =
        // The empty path serves the index page.
        requiredResources ++ Vector(("^$".r -> serveIndexContent))

}

object ApiDocProcessors {

    def apply(integration: InternalIntegration, logger: => ILogNode): Option[ApiDocProcessors] = {
        val docs: Seq[(String, String)] = {
            List(
                Option.when(integration.model.restServices.nonEmpty)("../rest-doc/" -> "REST documentation"),
                Option.when(integration.model.oDataServicesByPath.nonEmpty)("../odata-doc/" -> "OData API documentation"),
                Option.when(integration.model.publishedVersionsByService.nonEmpty)("../ws-doc/" -> "SOAP Web Service documentation")
            ).flatten
        }

        Option.when(docs.nonEmpty)(new ApiDocProcessors(docs, logger))
    }

}
