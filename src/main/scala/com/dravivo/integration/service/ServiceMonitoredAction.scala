/*
 * Declares a monitored-action record for service work whose monitored result is a ResponseType.
 */
package com.dravivo.integration.service

import com.dravivo.basis.actionmanagement.IMonitoredAction
import com.dravivo.systemwideinterfaces.core.IContext

/**
 * An omitted execution type falls back to UNKNOWN.
 */
case class ServiceMonitoredAction(monitorContext: IContext, monitorActionName: String, executionType: IContext.ExecutionType = IContext.ExecutionType.UNKNOWN) extends IMonitoredAction[ResponseType]
