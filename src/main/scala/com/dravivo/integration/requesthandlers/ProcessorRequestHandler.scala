/*
 * Routes each request below the handler name to the first path processor that produces a result,
 * or answers 404 when none does. The result is then written to the response with a log context.
 */
package com.dravivo.integration.requesthandlers

import com.dravivo.externalinterface.connector.IRequestHandler
import com.dravivo.http.HttpHeaders.RichMxRuntimeRequest
import com.dravivo.integration.http.LogContext
import com.dravivo.integration.http.MxRuntimeRequestUtil.RichIMxRuntimeRequest
import com.dravivo.integration.rest.publish.{PathProcessors, RequestType, ResourceNotFoundResponse, RestResult}
import com.dravivo.integration.util.IteratorUtil.RichIterable
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

/**
 * Serves the paths below handlerName with the first of the processors whose path matches; a path
 * that none matches answers 404.
 */
class ProcessorRequestHandler(handlerName: String, processors: Vector[PathProcessors])(logger: ILogNode)
    extends IRequestHandler {

  override def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit = {
    request.log(LogContext(logger, request))
    // Only the URI after /handlerName is matched; for example, handlerName docs and the URI
    // /docs/a/b leave /a/b.
    val remainingPath = request.getHttpServletRequest.getRequestURI.stripPrefix("/" + handlerName)
    val result = processors
      .firstDefined(_.process(remainingPath, RequestType(_, request), _ => ()))
      .getOrElse(ResourceNotFoundResponse(request.accept))
    RestResult(result, response, LogContext(logger, request))
  }
}
