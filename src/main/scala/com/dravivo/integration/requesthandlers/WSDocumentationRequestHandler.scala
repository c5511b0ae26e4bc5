/*
 * Passes web service documentation requests, path included, to the WebserviceModule given at
 * construction, whose integration also supplies the component for the base handler.
 */
package com.dravivo.integration.requesthandlers

import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.integration.webservices.WebserviceModule
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

class WSDocumentationRequestHandler(webserviceModule: WebserviceModule)
  extends RequestHandler(webserviceModule.integration.component) {

  if (webserviceModule == null)
    throw new IllegalArgumentException("Webservice must not be null")

  /**
   * Delegates entirely; status, headers and body are left to handleWebserviceDocCall.
   */
  override def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit =
    webserviceModule.handleWebserviceDocCall(request, response, path)

}
