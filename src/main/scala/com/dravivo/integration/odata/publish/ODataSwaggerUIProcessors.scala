/*
 * Supplies the OData hooks of the shared Swagger UI processors: the HTTP component, the OData
 * documentation handler, the OpenAPI file name, and the check that a service exists.
 */
package com.dravivo.integration.odata.publish

import com.dravivo.http.internal.InternalHttp
import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.rest.publish.SwaggerUIProcessors
import com.dravivo.logging.ILogNode

/** odata-doc/{service}: the Swagger UI on the service's OpenAPI description. */
class ODataSwaggerUIProcessors(integration: InternalIntegration)(val logger: ILogNode) extends SwaggerUIProcessors {
  protected def http: InternalHttp = integration.http

  protected def docHandler: String = IntegrationConstants.ODataDocHandler

  /**
   * A service exists only when its path is an exact key of the model's OData services by path.
   */
  protected def serviceExists(servicePath: String): Boolean = integration.model.oDataServicesByPath.contains(servicePath)

  protected def filename: String = ODataOpenApiProcessors.FileName
}
