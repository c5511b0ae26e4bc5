/*
 * Runs a web-service microflow call under an action monitor. run gives the monitored action a
 * block that marks the response as UTF-8 XML and then has the body processor execute the service's
 * microflow with the request body, the action's context and the response.
 * WebServiceMonitoredAction carries that context, an action name and an execution type that
 * defaults to web service.
 */
package com.dravivo.integration.webservices.publish.handling

import akka.http.scaladsl.model.ContentTypes._
import com.dravivo.basis.actionmanagement.IMonitoredAction
import com.dravivo.basis.component.MxRuntime
import com.dravivo.integration.model.webservices.ModelVersionedService
import com.dravivo.m2ee.api.IMxRuntimeResponse
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IContext.ExecutionType._
import org.apache.axiom.om.OMElement

object WebServiceActionMonitor {
  def run(monitoredAction: WebServiceMonitoredAction,
          runtime: MxRuntime,
          response: IMxRuntimeResponse,
          bodyProcessor: WebServiceCallBodyProcessor,
          service: ModelVersionedService,
          body: OMElement): Unit = {
    monitoredAction.monitor(runtime, {
      // The content type is set before the response is handed to the body processor, so it is
      // already in place when the microflow runs.
      response.setContentType(`text/xml(UTF-8)`.toString)
      bodyProcessor.executeMicroflow(
        service,
        body,
        monitoredAction.monitorContext,
        response
      )
    })
  }
}

class WebServiceMonitoredAction(override val monitorContext: IContext,
                                override val monitorActionName: String,
                                override val executionType: IContext.ExecutionType = WEB_SERVICE)
    extends IMonitoredAction[Unit]
