/*
 * Request handler that passes each request, response and path to handleWebserviceCall on one
 * published web service module. A null module is rejected at construction with
 * IllegalArgumentException.
 */
package com.dravivo

import com.dravivo.basis.component.LocalComponent
import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.integration.webservices.publish.PublishedWebserviceModule
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

class WebServiceRequestHandler(component: LocalComponent, service: PublishedWebserviceModule) extends RequestHandler(component) {

  if (service == null) {
    throw new IllegalArgumentException("Webservice must not be null")
  }

  override def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit = {
    service.handleWebserviceCall(request, response, path)
  }
}
