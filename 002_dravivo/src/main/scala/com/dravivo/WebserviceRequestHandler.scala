package com.dravivo

import com.dravivo.core.component.LocalComponent
import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

class WebserviceRequestHandler(component: LocalComponent, private val service: WebserviceHandler) extends RequestHandler(component) {
	// Rejected at construction so processRequest never calls through a null service.
	if (service == null)
		throw new IllegalArgumentException("Webservice must not be null")

	override def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit =
		service.handleRequest(request, response, path)
}
