/*
 * Contract for a service: handle a request with its context, and write error responses.
 */
package com.dravivo.integration.service

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.systemwideinterfaces.core.IContext

trait ServiceModule {
  val integration: InternalIntegration
  val logger: ILogNode

  def handle(context: IContext,
             request: IMxRuntimeRequest,
             response: IMxRuntimeResponse): Unit

  def handleErrorResponse(errorResponse: ErrorResponse,
                          response: IMxRuntimeResponse): Unit

  // Runs during trait initialization, before subclass body vals are assigned, so logger must
  // already be set here.
  logger.debug("Service module initialized")
}
