/*
 * Builds the microflow action factories for external objects: a send action, a delete action and a
 * call action, all wired to one CallHandler that wraps the request factory with a retry
 * implementation, plus the model and metrics.
 */
package com.dravivo.integration.data

import com.dravivo.basis.component.LocalComponent
import com.dravivo.integration.data.internal.IntegrationDataModel
import com.dravivo.integration.data.microflow.{CallExternalAction, DeleteExternalObjectAction, SendExternalObjectAction}
import com.dravivo.integration.data.odata.{CallWithRetryImpl, ServiceProvidesFeed}
import com.dravivo.integration.model.microflow.ActionFactory
import com.dravivo.metrics.InternalMetrics

object IntegrationDataMicroflowActions {
  def apply(component: LocalComponent,
            model: IntegrationDataModel,
            requestFactory: ServiceProvidesFeed,
            metrics: InternalMetrics): Seq[ActionFactory] = {

    // Passed by name to the actions; looked up from the connection bus on each use.
    def remoteKeyMapping = component.connectionBus().getRemoteKeyMapping
    val runtime          = component.runtime()

    // One handler instance is shared by all three factories, so they all issue their requests
    // through the same retry wrapper.
    val externalCall = new CallHandler(component.core, requestFactory, new CallWithRetryImpl())
    Seq(
      SendExternalObjectAction(runtime, externalCall, remoteKeyMapping, model, metrics),
      DeleteExternalObjectAction(component.core, runtime, externalCall, remoteKeyMapping, model, metrics),
      CallExternalAction(externalCall, model, metrics),
    )
  }
}
