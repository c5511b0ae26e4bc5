/*
 * Hands the monitored action the module's integration runtime together with the module's REST call
 * on this session, request and response, so that the call runs under that monitor.
 */
package com.dravivo.integration.requesthandlers

import com.dravivo.integration.rest.RestModule
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.systemwideinterfaces.core.ISession

object RestActionMonitor {
  def run(monitoredAction: RestMonitoredAction, restModule: RestModule, session: ISession, request: IMxRuntimeRequest, response: IMxRuntimeResponse): Unit = {
    monitoredAction.monitor(restModule.integration.runtime,
      restModule.handleRestCall(session, request, response)
    )
  }
}
