/*
 * Supplies the OData titles, resources and handler to the shared API-doc page writer, which lists
 * each published OData service path as a link.
 */
package com.dravivo.integration.rest.odata

import java.io.Writer

import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.documentation.ApiDocRepresentation
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.integration.ModelPublishedRestServiceBase

class ODataApiDocRepresentation(integration: InternalIntegration, writer: Writer) extends ApiDocRepresentation(writer) {
  override def getTitle: String = {
    return "Published OData Resources"
  }

  /**
   * The map's keys become both the link text and the link suffix, and its values are not read by
   * the page builder.
   */
  override def getResources: Map[String, ModelPublishedRestServiceBase] = {
    return integration.getOdataServicesByServicePath
  }

  override def getHandler: String = {
    return IntegrationConstants.OdataHandler
  }
}
