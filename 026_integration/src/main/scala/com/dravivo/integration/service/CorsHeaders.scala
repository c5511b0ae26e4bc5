/*
 * Builds the CORS response headers for one published REST service resource. The companion `apply`
 * returns None when the service has no CORS configuration. Otherwise it resolves the
 * allowed-origin list from a configuration constant, collects the upper-cased HTTP methods of the
 * resource's operations, and builds an instance whose `apply` is then called once per request. An
 * OPTIONS request gets the preflight set (methods, echoed request headers, credentials and max
 * age), while other methods get only origin and credentials. No headers are produced when the
 * request lacks an Origin header or its origin is not allowed.
 */
package com.dravivo.integration.service

import com.dravivo.http.HttpHeaders
import com.dravivo.core.conf.Configuration
import com.dravivo.integration.model.rest.{ModelCorsConfiguration, ModelPublishedRestService, ModelPublishedRestServiceResource}
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.integration.service.rest.RequestType

import scala.collection.JavaConverters.asScalaBufferConverter

object CorsHeaders {
  def apply(modelPublishedRestService: ModelPublishedRestService, resources: ModelPublishedRestServiceResource, configuration: Configuration): Option[CorsHeaders] = {
    val corsSettings = Option(modelPublishedRestService.getCorsConfiguration)
    val methods = resources.getOperations.asScala.map(x => x.getHttpMethod.stringValue.toUpperCase).toSet

    // An empty allowed-origins setting gives None, which lets any origin through; otherwise the
    // constant is split on commas and trimmed, so "a.com, b.com" becomes Vector("a.com", "b.com").
    val allowedOrigins = corsSettings
      .flatMap(conf => if (conf.getAllowedOrigins.isEmpty) None else Some(configuration.getConstantValue(conf.getAllowedOrigins)))
      .map(_.split(",").map(_.trim).toVector)

    corsSettings.map(conf => new CorsHeaders(conf, configuration, allowedOrigins, methods))
  }
}

class CorsHeaders(cors: ModelCorsConfiguration, configuration: Configuration, allowedOrigins: Option[Vector[String]], allowedMethod: Set[String]) {

  def apply(restRequest: RequestType): HttpHeaders = {
    val method = restRequest.request.getHttpServletRequest.getMethod
    computeHeaders(restRequest, method.equalsIgnoreCase(ModelHttpMethod.OPTIONS.toString))
  }

  private def computeHeaders(requestType: RequestType, isComplex: Boolean): HttpHeaders = {
    val originHeader: Option[(String, String)] = getAllowOrigin(requestType)
    originHeader.fold(new HttpHeaders()) { origin =>
      val computationHeaders = {
        if (isComplex)
          List[RequestType => Option[(String, String)]](getAllowedMethods, getRequestHeaders, getAllowCredentials, getMaxAge)
        else
          List[RequestType => Option[(String, String)]](getAllowCredentials)
      }
      // The origin header always comes first, and any builder returning None is dropped from the
      // list.
      val header = origin :: computationHeaders.flatMap(fun => fun(requestType))
      new HttpHeaders(header.toVector)
    }
  }

  private def getAllowOrigin(requestType: RequestType): Option[(String, String)] = {
    Option(requestType.request.getHeader(HttpHeaders.Origin)) flatMap { origin =>
      allowedOrigins match {
        // Matching ignores case, and the request's own Origin value is echoed back rather than a
        // wildcard.
        case Some(origins) if !origins.exists(_.equalsIgnoreCase(origin)) => None
        case _ => Some(HttpHeaders.`Access-Control-Allow-Origin`, origin)
      }
    }
  }

  private def getAllowedMethods(requestType: RequestType): Option[(String, String)] = {
    Some(HttpHeaders.`Access-Control-Allow-Methods`, allowedMethod.mkString(", "))
  }

  private def getRequestHeaders(requestType: RequestType): Option[(String, String)] = {
    val requestedHeader = Option(requestType.request.getHeader(HttpHeaders.`Access-Control-Request-Headers`))
    // Echoes exactly the headers the client asked for, or adds nothing when it asked for none.
    requestedHeader.map(HttpHeaders.`Access-Control-Allow-Headers` -> _)
  }

  private def getAllowCredentials(requestType: RequestType): Option[(String, String)] = {
    if (cors.getAllowAuthentication)
      Some(HttpHeaders.`Access-Control-Allow-Credentials` -> "true")
    else
      None
  }

  private def getMaxAge(requestType: RequestType): Option[(String, String)] = {
    // An empty max-age setting falls back to 86400 seconds, one day.
    if (cors.getMaxAge.isEmpty)
      Some(HttpHeaders.`Access-Control-Max-Age` -> "86400")
    else
      Option(configuration.getConstantValue(cors.getMaxAge)).map(HttpHeaders.`Access-Control-Max-Age` -> _.toString())
  }
}
