/*
 * Gives the inherited ApiDocRepresentation, which is constructed with the Writer, its title, OData
 * resources and handler name.
 */
package com.dravivo.integration.rest.odata.representation

import java.io.Writer

import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.documentation.ApiDocRepresentation
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.integration.ModelPublishedRestServiceBase

class ODataApiDocRepresentation(integration: InternalIntegration, writer: Writer) extends ApiDocRepresentation(writer) {

  override def getTitle: String = {
    "Published OData Resources"
  }

  override def getResources: Map[String, ModelPublishedRestServiceBase] = {
    // The integration's map is returned unchanged, with no filtering or sorting here.
    integration.getOdataServicesByServicePath
  }

  override def getHandler: String = {
    // Names the OData handler for these resources.
    IntegrationConstants.OdataHandler
  }

}
