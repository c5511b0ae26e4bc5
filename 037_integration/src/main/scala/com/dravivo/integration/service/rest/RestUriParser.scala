/*
 * Resolves a request's URI to a published REST operation or, failing that, a published REST
 * service, using exact-match lookups in the integration model's path maps. The result is Right for
 * an operation, Left for a service, and None when neither map holds the URI.
 */
package com.dravivo.integration.service.rest

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.{ModelPublishedRestService, ModelPublishedRestServiceOperation}
import com.dravivo.integration.rest.RequestUtil
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest

case class RestUriParser(integration: InternalIntegration, logger: ILogNode) {

  def parse(request: IMxRuntimeRequest)
  : Option[Either[ModelPublishedRestService, ModelPublishedRestServiceOperation]] = {
    val requestUri: String = RequestUtil.getRequestUri(request)

    // The guard keeps the parameter string from being built unless trace logging is on.
    if (logger.isTraceEnabled()) {
      logger.trace(s"Parsing uri '$requestUri' with params '${RequestUtil.getParamsString(request, true)}'.")
    }

    // Operations are checked first, so a path held in both maps resolves to Right(operation), and
    // parseService runs only on a miss.
    integration.model.restOperationsByPath.get(requestUri).fold(parseService(requestUri))(op => Some(Right(op)))
  }

  private def parseService(requestUri: String)
  : Option[Either[ModelPublishedRestService, ModelPublishedRestServiceOperation]] = {
    integration.model.restServicesByPath.get(requestUri).map(service => Left(service))
  }

}
