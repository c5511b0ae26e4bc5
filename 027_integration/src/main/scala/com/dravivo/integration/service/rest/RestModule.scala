/*
 * Handles incoming REST requests by removing the REST handler prefix from the request URI and
 * offering the remaining path to each path processor in turn. If a processor accepts the path, its
 * result is written to the response through RestResult; if none does, the response gets status
 * 404. The request is logged before dispatch and the response after it. Trace level adds headers
 * and the response body, while debug level logs only the request line and the status line.
 */
package com.dravivo.integration.service.rest

import com.dravivo.http.HttpHeaders
import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.service.{ErrorResponse, ServiceModule}
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.integration.util.{IteratorUtil, UriUtil}
import IteratorUtil._

/**
  * Entry point of the REST module
  */
class RestModule(val integration: InternalIntegration, val logger: ILogNode) extends ServiceModule {

  /**
   * Operation processors come before service processors, and firstDefined walks this Vector in
   * that order, so for a path either could accept, the operation processor is asked first.
   */
  private val processors = Vector[PathProcessors[_ >: RequestTypeWithContext <: RequestType]](
    new RestOperationProcessors(integration, logger),
    new RestServiceProcessors(integration, logger)
  )

  /**
    * This method is invoked when a REST request comes in.
    * Request is going to be matched against available operations and dispatched to the chosen one.
    */
  def handle(context: IContext, request: IMxRuntimeRequest, response: IMxRuntimeResponse): Unit = {
    logRequest(request)
    // stripPrefix leaves the URI unchanged when it does not begin with the handler prefix;
    // otherwise "/<handler>/orders/1" becomes "/orders/1".
    val path = request.getHttpServletRequest.getRequestURI.stripPrefix(s"/${IntegrationConstants.RestHandler}")
    val content = processors.firstDefined {
      _.process(path, RequestTypeWithContext(_, request, context))
    }.fold(processNotFound(request, response))(RestResult(_, response, logger))
    logResponse(response, content)
  }

  /**
    * This method is invoked when no matching operation is found; it responds with "404 Not Found".
    */
  private def processNotFound(request: IMxRuntimeRequest, response: IMxRuntimeResponse): Option[String] = {
    if (logger.isDebugEnabled)
      logger.debug(s"Responding with 404 Not Found, because no operation matches ${UriUtil.fullUrl(request)}")

    response.setStatus(404)
    // No body is written for a 404, so there is no content to log.
    None
  }

  def handleErrorResponse(errorResponse: ErrorResponse, response: IMxRuntimeResponse): Unit = {
    val content = RestResult(errorResponse, response, logger)
    logResponse(response, content)
  }

  private def logRequest(request: IMxRuntimeRequest): Unit = {
    def originLog = {
      // getRemoteAddr may return null, so Option drops the " from ..." part rather than logging
      // "null".
      val origin = Option(request.getRemoteAddr).fold("") { address =>
        s" from $address"
      }

      s"Incoming REST request$origin: ${request.getHttpServletRequest.getMethod} ${UriUtil.fullUrl(request)}"
    }

    // originLog is a def, so the message string is built only when one of these levels is enabled.
    if (logger.isTraceEnabled) {
      logger.trace(originLog + headersLog(HttpHeaders(request)))
    } else if (logger.isDebugEnabled) {
      logger.debug(originLog)
    }
  }

  private def logResponse(response: IMxRuntimeResponse, content: Option[String]): Unit = {
    def outgoingLog =
      "Outgoing REST response:" +
        s"\nHTTP/1.1 ${response.getHttpServletResponse.getStatus}"

    if (logger.isTraceEnabled) {
      logger.trace(outgoingLog + headersLog(HttpHeaders(response)) + content.fold("") { content =>
        s"\n\n$content"
      })
    } else if (logger.isDebugEnabled) {
      logger.debug(outgoingLog)
    }
  }

  private def headersLog(httpHeaders: HttpHeaders): String =
    // Returning an empty string when there are no headers keeps the log from ending in a blank
    // line.
    if (httpHeaders.headers.isEmpty) {
      ""
    } else {
      s"\n${httpHeaders.mkStringTrace}"
    }
}
