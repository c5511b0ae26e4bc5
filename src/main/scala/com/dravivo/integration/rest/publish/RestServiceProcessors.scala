/*
 * Redirects requests that target a published REST service path to that path under the REST
 * documentation handler. One anchored pattern is built for each REST service in the model, and
 * every pattern maps to the same processor.
 */
package com.dravivo.integration.rest.publish

import com.dravivo.integration.IntegrationConstants.RestDocHandler
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.HandlerName
import com.dravivo.logging.ILogNode

import scala.util.matching.Regex

class RestServiceProcessors(handlerName: HandlerName, integration: InternalIntegration, val logger: ILogNode)
    extends PathProcessors {
  override val processors: Vector[(Regex, Processor)] =
    for {
      service <- integration.model.restServices
    } yield {
      // For example, if remainingPath gives "svc/v1", the pattern "^svc/v1/?$" matches both
      // "svc/v1" and "svc/v1/".
      s"^${handlerName.remainingPath(service)}/?$$".r -> processService
    }

  private def processService: Processor = ignoreContext { restRequest =>
    val requestUri = restRequest.request.getHttpServletRequest.getRequestURI
    val restDoc    = RestDocHandler.stripSuffix("/")
    // The original request URI is appended unchanged after the documentation handler prefix,
    // without its trailing slash.
    val url        = s"/$restDoc$requestUri"

    logger.debug(s"Redirecting to $url")

    Some(RedirectResponse(url))
  }

}
