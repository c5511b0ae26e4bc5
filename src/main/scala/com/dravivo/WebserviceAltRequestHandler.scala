/*
 * Request handler that passes each request, response and path to a webservice documentation
 * handler. The constructor rejects a null handler with IllegalArgumentException, so processRequest
 * delegates without checking.
 */
package com.dravivo

import com.dravivo.basis.component.LocalComponent
import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.integration.webservices.publish.documentation.WebserviceDocHandler
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

class WebserviceAltRequestHandler(component: LocalComponent, private val service: WebserviceDocHandler) extends RequestHandler(component) {
	if (service == null)
		throw new IllegalArgumentException("Webservice must not be null")

	override def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit =
		service.processRequest(request, response, path)
}
