/*
 * Gives one static entry point for running a model-versioned service against a request element,
 * passing every argument unchanged to ServiceRunnerImpl.
 */
package com.dravivo

import com.dravivo.core.component.MxRuntime
import com.dravivo.integration.model.webservices.ModelVersionedService
import com.dravivo.m2ee.api.IMxRuntimeResponse
import org.apache.axiom.om.OMElement

object ServiceRunner {

  def run(monitoredAction: MonitoredAction,
          runtime: MxRuntime,
          response: IMxRuntimeResponse,
          options: ServiceOptions,
          service: ModelVersionedService,
          request: OMElement): Unit = {
    // Returns nothing, so any outcome comes through the side effects of ServiceRunnerImpl.
    ServiceRunnerImpl.run(monitoredAction, runtime, response, options, service, request)
  }

}
