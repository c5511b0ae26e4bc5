/*
 * Supplies the REST-specific title, resource map and handler name to ApiDocRepresentation, which
 * receives the same integration and Writer.
 */
package com.dravivo.integration.rest.basic

import java.io.Writer

import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.documentation.ApiDocRepresentation
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelPublishedRestServiceBase

class RestApiDocRepresentation(integration: InternalIntegration, writer: Writer) extends ApiDocRepresentation(integration, writer) {
  override def getTitle: String = "Published REST Resources"

  /**
   * Resources are the integration model's REST services keyed by path, read on each call rather
   * than cached.
   */
  override def getResources: Map[String, ModelPublishedRestServiceBase] = integration.model.restServicesByPath

  override def getHandler: String = IntegrationConstants.RestHandler
}
