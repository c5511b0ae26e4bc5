package com.dravivo.integration.rest.publish.documentation

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelPublishedRestService
import com.dravivo.integration.rest.publish.OpenApiProcessors
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest

import scala.util.matching.Regex

/**
 * Serves "<service path>/swagger.json": the service's OpenAPI 2 schema with this host filled in.
 */
class RestOpenApiProcessors(integration: InternalIntegration, val logger: ILogNode)
    extends OpenApiProcessors[ModelPublishedRestService] {

  // A def, because the trait reads it while it is initialised.
  override protected def servicesByPath: Vector[(Regex, ModelPublishedRestService)] =
    for {
      service <- integration.model.restServices
    } yield {
      s"""^${service.getPath.stripSuffix("/")}/swagger.json$$""".r -> service
    }

  override protected def schema(service: ModelPublishedRestService): String = service.getOpenApi2Schema

  override protected def parameters(request: IMxRuntimeRequest): Map[String, String] = {
    val serverUri = integration.http.getRootUrl(request).toUri

    val scheme    = serverUri.getScheme
    val authority = serverUri.getAuthority
    Map(
      "{host}"   -> authority,
      "{scheme}" -> scheme
    )
  }

}

object RestOpenApiProcessors {
  def apply(integration: InternalIntegration, logger: ILogNode): Option[RestOpenApiProcessors] =
    Option.when(integration.model.restServices.nonEmpty)(new RestOpenApiProcessors(integration, logger))
}
