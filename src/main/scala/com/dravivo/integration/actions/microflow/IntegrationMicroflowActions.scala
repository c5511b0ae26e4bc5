/*
 * Builds the five microflow action factories an integration offers, each created from that
 * integration; the two REST call actions also receive the integration's HTTP client builder.
 */
package com.dravivo.integration.actions.microflow

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.microflow.ActionFactory
import com.dravivo.integration.webservices.call.ConsumedWebserviceModule

object IntegrationMicroflowActions {

  /**
   * The web service module is taken by name and handed only to the web service call action.
   */
  def apply(
     integration: InternalIntegration,
     webserviceModule: => Option[ConsumedWebserviceModule]): Seq[ActionFactory] = {
    Seq(
      RestOperationCallAction(integration, integration.http.httpClientBuilder),
      RestCallAction(integration, integration.http.httpClientBuilder),
      ExportAction(integration),
      ImportAction(integration),
      WebServiceCallAction(integration, webserviceModule))
  }
}
