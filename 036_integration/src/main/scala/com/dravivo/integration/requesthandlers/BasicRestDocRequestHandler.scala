/*
 * Serves the basic REST API documentation as a UTF-8 HTML page with status 200, whatever the path.
 * RestApiDocRepresentation writes the body into the response writer.
 */
package com.dravivo.integration.requesthandlers

import java.nio.charset.StandardCharsets

import com.dravivo.basis.component.LocalComponent
import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.rest.{RestModule, basic}
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

class BasicRestDocRequestHandler(component: LocalComponent, integration: InternalIntegration) extends RequestHandler(component) {

  override protected def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit = {
    response.setCharacterEncoding(StandardCharsets.UTF_8.toString)
    // Status and headers are set before the body is written through getWriter.
    response.setContentType(RestModule.MEDIA_TYPE_TEXT_HTML)
    response.setStatus(200)
    val apiDocRepresentation = new basic.RestApiDocRepresentation(integration, response.getWriter())
    apiDocRepresentation.write()
  }

}
