package com.dravivo.integration.rest.publish

import java.util.Locale

import com.dravivo.basis.conf.Configuration
import com.dravivo.http.HttpHeaders
import com.dravivo.http.HttpHeaders.{`Access-Control-Allow-Credentials`, `Access-Control-Allow-Headers`, `Access-Control-Allow-Methods`, `Access-Control-Allow-Origin`, `Access-Control-Max-Age`}
import com.dravivo.integration.model.rest.{ModelCorsConfiguration, ModelPublishedRestService, ModelPublishedRestServiceResource}
import com.dravivo.integration.model.services.ModelHttpMethod

class CorsHeaders(cors: ModelCorsConfiguration, configuration: Configuration, allowedOrigins: Option[Vector[String]], allowedMethods: Set[String]) {
    def apply(restRequest: RequestType): HttpHeaders = {
        val method = restRequest.request.getHttpServletRequest.getMethod
        // Only OPTIONS is treated as a preflight (complex) request, and the method match ignores
        // case. Every other method gets the simple-request headers.
        computeHeaders(restRequest, method.equalsIgnoreCase(ModelHttpMethod.OPTIONS.toString))
    }

    /**
      * CORS headers for complex and simple request is different. This function distinguishes between requests and
      * add cors headers accordingly.
      *
      * @param requestType request type
      * @param isComplex   true if it is complex request, false otherwise.
      * @return computed cors headers
      */
    private def computeHeaders(requestType: RequestType, isComplex: Boolean): HttpHeaders = {

        // If the Origin header is absent or rejected, no CORS headers are added at all, not even
        // credentials.
        val allowOrigin = getAllowOrigin(requestType)

        // allow origin may miss and we should not add any headers.
        allowOrigin match {
            case None =>
                HttpHeaders()
            case Some(originHeader) =>
                val computationHeaders = if (isComplex) {
                    List(
                        List(getAllowedMethods),
                        List(getRequestHeaders(requestType), getAllowCredentials, getMaxAge).flatten
                    ).flatten
                } else {
                    // simple http:
                    List(getAllowCredentials).flatten
                }
                // The allow-origin header always comes first, followed by the headers computed for
                // the request kind.
                new HttpHeaders(Vector(originHeader) ++ computationHeaders)
        }
    }

    /**
      * Computes the allow allowOrigin header.
      *
      * @param requestType request
      * @return return allowed origin if valid, otherwise None.
      */
    private def getAllowOrigin(requestType: RequestType): Option[(String, String)] = {
        Option(requestType.request.getHeader(HttpHeaders.Origin))
          .flatMap { origin =>
            // With no origin list configured, any origin is accepted. The request's own Origin
            // value is echoed back, never "*".
            allowedOrigins match {
                // The origin must equal a listed entry, ignoring case, or nothing is returned.
                case Some(origins) if !origins.exists(_.equalsIgnoreCase(origin)) =>
                    None
                case _ =>
                    Some((`Access-Control-Allow-Origin`, origin))
            }
          }
    }

    /**
      * Computes `Access-Control-Allow-Methods` header.
      */
    private def getAllowedMethods: (String, String) = (`Access-Control-Allow-Methods`, allowedMethods.mkString(", "))

    /**
      * Computes `Access-Control-Allow-Headers` header.
      *
      * @param requestType Current request under process.
      * @return allow headers
      */
    private def getRequestHeaders(requestType: RequestType): Option[(String, String)] = {
        val requestedHeader = Option(requestType.request.getHeader(HttpHeaders.`Access-Control-Request-Headers`))

        // The requested headers are echoed back verbatim, with no filtering.
        requestedHeader.map(`Access-Control-Allow-Headers` -> _)
    }

    /**
      * Computes `Access-Control-Allow-Credentials header`.
      *
      * @return allow credentials if allowed, empty otherwise.
      */
    private def getAllowCredentials: Option[(String, String)] = {
        Option.when(cors.allowAuthentication)(`Access-Control-Allow-Credentials` -> "true")
    }

    /**
      * Computes `Access-Control-Max-Age`.
      * In case of missing configuration, we will use the default one (86400 seconds).
      *
      * @return max-age as defined in configuration or 86400.
      */
    private def getMaxAge: Option[(String, String)] = {
        cors.maxAge match {
            case None =>
                Some(`Access-Control-Max-Age` -> "86400")
            case Some(maxAge) =>
                // If the constant resolves to null, the max-age header is left out instead of
                // falling back to 86400.
                Option(configuration.getConstantValue(maxAge))
                  .map(`Access-Control-Max-Age` -> _.toString)
        }
    }
}

object CorsHeaders {
    def apply(modelPublishedRestService: ModelPublishedRestService, resources: ModelPublishedRestServiceResource, configuration: Configuration): Option[CorsHeaders] = {
        val corsSettings = modelPublishedRestService.corsConfiguration
        // Locale.ROOT keeps upper-casing independent of the server locale. The Set removes
        // duplicate methods shared by several operations.
        val methods = resources.operations.map(_.httpMethod.stringValue().toUpperCase(Locale.ROOT)).toSet
        val allowedOrigins =
            corsSettings
              .flatMap(_.allowedOrigins)
              .map(configuration.getConstantValue)
              .collect {
                  // A constant value that is not a String, including null, yields None, so every
                  // origin is accepted.
                  case str: String =>
                      // For example, "a.com, b.com" becomes Vector("a.com", "b.com").
                      str.split(",").map(_.trim).toVector
              }
        // Without a CORS configuration the service gets no CorsHeaders.
        corsSettings.map(
            new CorsHeaders(_, configuration, allowedOrigins, methods)
        )

    }
}
