/*
 * Serves the HTML documentation page for the OData services. The handler sets UTF-8 HTML with
 * status 200 and then hands the response writer to ODataApiDocRepresentation, which writes the
 * body.
 */
package com.dravivo.integration.requesthandlers

import java.nio.charset.StandardCharsets

import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.http.ContentType
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.rest.odata.representation.ODataApiDocRepresentation
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

class ODataDocRequestHandler(integration: InternalIntegration)
  extends RequestHandler(integration.component) {
  override protected def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit = {
    // Encoding, content type and status are set before the writer is fetched; the body is written
    // only afterwards.
    response.setCharacterEncoding(StandardCharsets.UTF_8.toString())
    response.setContentType(ContentType.`text/html`)
    response.setStatus(200)

    val apiDocRepresentation = new ODataApiDocRepresentation(integration, response.getWriter)

    apiDocRepresentation.write()
  }
}
