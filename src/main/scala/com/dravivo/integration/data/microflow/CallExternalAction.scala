package com.dravivo.integration.data.microflow

import java.net.URI

import com.dravivo.http.{ConsumedHttpResponse, HttpLocation}
import com.dravivo.integration.data.odata.CallWithRetry.Result.ODataErrorResponse
import com.dravivo.integration.data.odata.{ConsumedODataService, HttpRequest}
import com.dravivo.integration.data.{ActionMetrics, CallHandler}
import com.dravivo.integration.data.internal.IntegrationDataModel
import com.dravivo.integration.model.microflow.TypedActionFactory
import com.dravivo.integration.model.microflows.ModelCallExternalAction
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.metrics.InternalMetrics
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result, ReturnValue}

/**
  * Performs an OData call action
  */
class CallExternalAction(
  model: IntegrationDataModel,
  callHandler: CallHandler,
  serviceName: String,
  actionName: String,
  actionMetrics: ActionMetrics
) extends MicroflowAction {

  /**
   * Counted before the service lookup and the call, so calls that later fail or throw are still
   * counted.
   */
  override def execute(microflow: Microflow): ReturnValue = {
    // Track metrics
    actionMetrics.onActionCall(actionName)

    // The action's location relative to the service URL
    def uri(service: ConsumedODataService): URI =
      // No separator is inserted: the action name is appended verbatim to the service URL, so a
      // URL ending in "/odata/" with action "Reset" gives ".../odata/Reset". No query parameters
      // are added.
      HttpLocation(service.serviceUrl + actionName, Seq.empty).toUri

    // Create request
    val oDataService = model.oDataServicesByName(serviceName)
    val request = HttpRequest(
      httpMethod = ModelHttpMethod.POST,
      uri     = uri(oDataService)
    )

    // Execute call
    callHandler.apply(
      microflow,
      oDataService,
      request,
      // Nothing to do on success
      (_: ConsumedHttpResponse) => (),
      (oDataError: ODataErrorResponse) => {
        // Throwing here aborts the microflow with the service's validation message instead of
        // returning a result.
        throw new MicroflowException(
          microflow.getContext,
          oDataError.validationFeedback.message
        )
      }
    )

    // The response body is discarded, so the action never yields a value.
    Result.empty
  }
}

object CallExternalAction {

  /**
    * Create the factory for this type of action
    */
  def apply(callHandler: CallHandler,
            model: IntegrationDataModel,
            metrics: InternalMetrics): TypedActionFactory[ModelCallExternalAction] = {
    // All actions built by this factory share one ActionMetrics instance.
    new TypedActionFactory[ModelCallExternalAction] {

      // Create the metrics object which will hold the various counters for the actions
      private val actionMetrics = new ActionMetrics(metrics)

      // Create the instance of this action with all info we have
      override def doCreate(action: ModelCallExternalAction): MicroflowAction = {
        new CallExternalAction(
          model           = model,
          callHandler     = callHandler,
          serviceName     = action.consumedODataService,
          actionName      = action.name,
          actionMetrics   = actionMetrics
        )
      }
    }
  }
}
