package com.dravivo.integration.service.rest.documentation

import akka.http.scaladsl.model.ContentTypes.`application/json`
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelPublishedRestService
import com.dravivo.integration.service.{PathProcessors, ResponseType, StringContentResponse}
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest

import scala.util.matching.Regex

class OpenApiProcessors(integration: InternalIntegration, val logger: ILogNode) extends PathProcessors {

  override val processors: Vector[(Regex, Processor)] = {
    for {
      service <- integration.model.restServices
    } yield {
      s"""^${service.getPath.stripSuffix("/")}/swagger.json$$""".r -> processSwaggerJson(service)
    }
  }

  private def processSwaggerJson(service: ModelPublishedRestService): Processor = {
    ignoreContext(requestType => Some(processService(requestType.request, service)))
  }

  private def processService(request: IMxRuntimeRequest, service: ModelPublishedRestService): ResponseType = {
    val schema = service.getOpenApi2Schema.replace(parameters(request))

    val headers = new HttpHeaders(Vector(
      "Access-Control-Allow-Origin"  -> "*",
      "Access-Control-Allow-Methods" -> "GET"
    ))

    StringContentResponse(schema, `application/json`, headers)
  }

  private def parameters(request: IMxRuntimeRequest): Map[String, String] = {
    val serverUri = integration.http.getRootUrl(request).toUri

    val scheme    = serverUri.getScheme
    val authority = serverUri.getAuthority
    Map(
      "{host}"   -> authority,
      "{scheme}" -> scheme
    )
  }

}
