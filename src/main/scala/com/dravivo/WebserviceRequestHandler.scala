package com.dravivo

import com.dravivo.basis.component.LocalComponent
import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.integration.webservices.publish.PublishedWebserviceModule
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

/**
 * Request handler that sends each call to the published webservice module's handleWebserviceCall.
 * Construction fails with IllegalArgumentException when the module is null, so processRequest
 * needs no check.
 */
class WebserviceRequestHandler(component: LocalComponent, private val service: PublishedWebserviceModule) extends RequestHandler(component) {
	if (service == null)
		throw new IllegalArgumentException("Webservice must not be null")

	override def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit =
		service.handleWebserviceCall(request, response, path)
}
