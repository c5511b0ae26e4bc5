// Host stand-in: request handlers, to which the HTTP server hands each request by its path
// (see README, "Host stand-in").
package com.dravivo.externalinterface.connector

import com.dravivo.basis.component.LocalComponent
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

trait IRequestHandler {
  /** `path` is the request path below the handler's own path. */
  def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit
}

abstract class RequestHandler(component: LocalComponent) extends IRequestHandler {
  /** The handler's log node; a subclass sets it. */
  protected var logger: com.dravivo.logging.ILogNode = _
}
