/*
 * Serves an OpenAPI schema for each published service. Each path regex from servicesByPath is
 * paired with a processor that fills the request's parameters into that service's schema text and
 * returns it as JSON.
 */
package com.dravivo.integration.rest.publish

import akka.http.scaladsl.model.ContentTypes.`application/json`
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.m2ee.api.IMxRuntimeRequest

import scala.util.matching.Regex

trait OpenApiProcessors[T] extends PathProcessors {
  protected def servicesByPath: Vector[(Regex, T)]

  protected def schema(service: T): String

  protected def parameters(request: IMxRuntimeRequest): Map[String, String]

  override val processors: Vector[(Regex, Processor)] =
    servicesByPath.map { case (path, service) => path -> processSwaggerJson(service) }

  private def processSwaggerJson(service: T): Processor =
    // The processor always returns Some, so a path that matches here always produces a response.
    ignoreContext(requestType => Some(processService(requestType.request, service)))

  private def processService(request: IMxRuntimeRequest, service: T): ResponseType = {
    val content = schema(service).replace(parameters(request))
    // These CORS headers let pages from any origin fetch the schema with GET.
    val headers = new HttpHeaders(
      Vector(
        "Access-Control-Allow-Origin" -> "*",
        "Access-Control-Allow-Methods" -> "GET"
      )
    )
    StringContentResponse(content, `application/json`, headers)
  }
}
