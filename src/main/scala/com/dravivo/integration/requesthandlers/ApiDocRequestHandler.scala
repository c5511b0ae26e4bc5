/*
 * Serves API documentation. Each request creates a new ApiDocCallHandler and passes it the request
 * and the response; the path argument is not passed on.
 */
package com.dravivo.integration.requesthandlers

import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.integration.documentation.ApiDocCallHandler
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

class ApiDocRequestHandler(integration: InternalIntegration)
  extends RequestHandler(integration.component) {
  override def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit =
    new ApiDocCallHandler(integration).processRequest(request, response)
}
