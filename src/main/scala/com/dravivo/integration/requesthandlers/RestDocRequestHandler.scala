/*
 * Serves REST documentation requests for a given path. The configured regex processors are tried
 * first, and the first response found is written out. String content goes out with status 200, and
 * a redirect is passed to RestJsonRepresentation. When no processor answers, a path of the form
 * "<service>/swagger.json" selects a published REST service by its path and returns that service's
 * OpenAPI 2 schema as JSON. The host and scheme placeholders in the schema are filled from the
 * current request. Any other path, or a service path that is not known, gets status 404.
 */
package com.dravivo.integration.requesthandlers

import java.nio.charset.StandardCharsets.UTF_8

import scala.util.matching.Regex

import com.dravivo.basis.component.LocalComponent
import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.http.ContentType.`application/json`
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelPublishedRestService
import com.dravivo.integration.service._
import com.dravivo.integration.service.rest.RestJsonRepresentation
import com.dravivo.integration.service.rest.documentation.RegexProcessors
import com.dravivo.integration.util.StringUtil._
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

class RestDocRequestHandler(component: LocalComponent, integration: InternalIntegration,
                            processors: List[RegexProcessors]) extends RequestHandler(component) {

  private val servicePathGroupName = "servicePath"
  /**
   * The pattern is anchored at both ends and the group excludes "/". So "orders/swagger.json"
   * gives servicePath "orders", and "/swagger.json" gives an empty servicePath.
   * "v1/orders/swagger.json" does not match and ends in a 404.
   */
  private val swaggerJsonPattern = """^([^/]*)/swagger.json$""".r(servicePathGroupName)

  override def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse,
                                        path: String): Unit = {

    // List.map is strict, so every processor runs on the path. After that, the first defined
    // result in list order is kept.
    val processorResponse = processors
      .map(_.process(path, request))
      .find(_.isDefined)
      .flatten

    processorResponse.fold
    {
      processServiceSpecific(request, response, path)
    }
    {
      processResponse(_, response)
    }
  }

  private def processResponse(contentResponse: ResponseType, response: IMxRuntimeResponse): Unit = {
    contentResponse match {
      case StringContentResponse(content, contentType) =>
        response.setCharacterEncoding(UTF_8.toString)
        response.setContentType(contentType)
        response.setStatus(200)
        response.getWriter.write(content)
      // A redirect is not written here; RestJsonRepresentation builds the whole response from it.
      case contentResponse: RedirectResponse =>
        RestJsonRepresentation(contentResponse, response)
    }
  }

  private def processServiceSpecific(request: IMxRuntimeRequest, response: IMxRuntimeResponse,
                                     path: String): Unit = {
    val pathMatch = swaggerJsonPattern.findFirstMatchIn(path)
    pathMatch.fold(processNotFound(response))
    {
      processMatchedPattern(request, response, _)
    }
  }

  private def processNotFound(response: IMxRuntimeResponse): Unit = {
    // Unrecognized urls are reported as not found
    response.setStatus(404)
  }

  private def processMatchedPattern(request: IMxRuntimeRequest, response: IMxRuntimeResponse,
                                    pathMatch: Regex.Match): Unit = {
    val servicePath = pathMatch.group(servicePathGroupName)
    val service = integration.model.restServicesByPath.get(servicePath)
    // The lookup uses the exact text captured by the group, and a path with no registered service
    // is answered with 404.
    service.fold(processNotFound(response))(processService(request, response, _))
  }

  private def processService(request: IMxRuntimeRequest, response: IMxRuntimeResponse,
                             service: ModelPublishedRestService): Unit = {
    response.setCharacterEncoding(UTF_8.toString)
    response.setContentType(`application/json`)
    response.setStatus(200)

    // Allow cross-origin GET access to the schema
    response.addHeader("Access-Control-Allow-Origin", "*")
    response.addHeader("Access-Control-Allow-Methods", "GET")

    // Fill in the host and scheme placeholders from the current request
    val schema = service.getOpenApi2Schema.replace(parameters(request))
    response.getWriter.write(schema)
  }

  private def parameters(request: IMxRuntimeRequest): Map[String, String] = {
    val servletRequest = request.getHttpServletRequest
    val scheme = servletRequest.getScheme
    // The authority, meaning the host plus any port, comes from the runtime's root URL. The scheme
    // comes from the servlet request itself.
    val serverUri = integration.http.getRootUrl(request).toUri
    val host = serverUri.getAuthority
    Map(("{host}", host), ("{scheme}", scheme))
  }

}
