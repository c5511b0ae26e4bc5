package com.dravivo.integration.requesthandlers

import com.dravivo.externalinterface.connector.IRequestHandler
import com.dravivo.http.HttpHeaders.RichMxRuntimeRequest
import com.dravivo.integration.http.LogContext
import com.dravivo.integration.http.MxRuntimeRequestUtil.RichIMxRuntimeRequest
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.HandlerName
import com.dravivo.integration.rest.publish._
import com.dravivo.integration.util.IteratorUtil.RichIterable
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

/**
 * Serves the published REST services whose path starts with handlerName: their operations, and a
 * redirect of each service root to its documentation. A path that neither matches answers 404.
 */
class RestRequestHandler(handlerName: HandlerName, integration: InternalIntegration)(logger: ILogNode)
    extends IRequestHandler {

  private val processors: Vector[PathProcessors] = Vector(
    new RestOperationProcessors(handlerName, integration, logger),
    new RestServiceProcessors(handlerName, integration, logger)
  )

  override def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit = {
    request.log(LogContext(logger, request))
    val remainingPath = handlerName.remainingPath(request.getHttpServletRequest)
    // The active session is the one the request's session cookie names, looked up only when asked.
    val result = processors
      .firstDefined(_.process(remainingPath, RequestType(_, request, () => integration.core.activeSession(request)),
        SetRequestResponse(request, response)))
      .getOrElse(ResourceNotFoundResponse(request.accept))
    RestResult(result, response, LogContext(logger, request))
  }
}
