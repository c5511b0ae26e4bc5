package com.dravivo.integration.rest.publish.documentation

import com.dravivo.http.internal.InternalHttp
import com.dravivo.integration.IntegrationConstants.RestDocHandler
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelPublishedRestService
import com.dravivo.integration.rest.publish.SwaggerUIProcessors
import com.dravivo.logging.ILogNode

/**
 * Serves the Swagger UI page of each REST service at its path below rest-doc/, and the page's
 * style sheets and scripts.
 */
class StaticRestDocFileProcessors(integration: InternalIntegration,
                                  override val logger: ILogNode) extends SwaggerUIProcessors {

  // Defs, because the trait reads them while it is initialised.
  override protected def http: InternalHttp = integration.http

  override protected def docHandler: String = RestDocHandler

  override protected def filename: String = "swagger.json"

  override protected def serviceExists(servicePath: String): Boolean =
    integration.model.restServices.exists(serviceHasPath(_, servicePath))

  private def serviceHasPath(service: ModelPublishedRestService, path: String): Boolean = {
    val servicePath = service.getPath

    if (servicePath.endsWith("/"))
      servicePath == s"$path/"
    else servicePath == path
  }
}

object StaticRestDocFileProcessors {
  def apply(integration: InternalIntegration, logger: ILogNode): Option[StaticRestDocFileProcessors] =
    Option.when(integration.model.restServices.nonEmpty)(new StaticRestDocFileProcessors(integration, logger))
}
