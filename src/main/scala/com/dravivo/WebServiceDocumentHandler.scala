/*
 * Request handler that forwards every request, response and path to a single WebserviceDocHandler.
 * Construction fails with IllegalArgumentException when that handler is null, so processRequest
 * always has a service to call.
 */
package com.dravivo

import com.dravivo.basis.component.LocalComponent
import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.integration.webservices.publish.documentation.WebserviceDocHandler
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

class WebServiceDocumentHandler(component: LocalComponent, service: WebserviceDocHandler) extends RequestHandler(component) {

  if (service == null) {
    throw new IllegalArgumentException("Webservice must not be null")
  }

  override def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit = {
    service.processRequest(request, response, path)
  }
}
