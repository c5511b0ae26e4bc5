/*
 * Carries a logger plus a flag marking HEAD requests, which the response log checks to leave out
 * the body.
 */
package com.dravivo.integration.http

import akka.http.scaladsl.model.HttpMethods.HEAD
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest

case class LogContext(logger: ILogNode, isHeadOperation: Boolean)

object LogContext {
  def apply(logger: ILogNode, request: IMxRuntimeRequest): LogContext =
    LogContext(logger, request.getHttpServletRequest.getMethod == HEAD.value)
}
