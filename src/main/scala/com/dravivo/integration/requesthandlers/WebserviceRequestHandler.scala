package com.dravivo.integration.requesthandlers

import com.dravivo.externalinterface.connector.IRequestHandler
import com.dravivo.integration.webservices.publish.PublishedWebserviceModule
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

/**
 * The request handler of ws/: each SOAP call goes to the published web service module.
 */
class WebserviceRequestHandler(module: PublishedWebserviceModule) extends IRequestHandler {

  override def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit =
    module.handleWebserviceCall(request, response, path)
}
