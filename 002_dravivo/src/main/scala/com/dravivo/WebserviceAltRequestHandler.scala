package com.dravivo

import com.dravivo.core.component.LocalComponent
import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

class WebserviceAltRequestHandler(component: LocalComponent, private val service: WebserviceHandler) extends RequestHandler(component) {
	// Same null check as the main handler; requests here go to handleAltRequest instead.
	if (service == null)
		throw new IllegalArgumentException("Webservice must not be null")

	override def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit =
		service.handleAltRequest(request, response, path)
}
