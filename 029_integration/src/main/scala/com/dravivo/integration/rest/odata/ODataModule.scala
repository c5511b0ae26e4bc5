/*
 * Declares a monitored-action record for REST query work, whose monitored result is a
 * Try[RestQuery], so failure is held as a value.
 */
package com.dravivo.integration.rest.odata

import com.dravivo.basis.actionmanagement.IMonitoredAction
import com.dravivo.integration.rest.query._
import com.dravivo.systemwideinterfaces.core.IContext

import scala.util._

/**
 * Callers may omit the execution type; it then defaults to ExecutionType.UNKNOWN.
 */
case class RestQueryServiceMonitoredAction(monitorContext: IContext, monitorActionName: String, executionType: IContext.ExecutionType = IContext.ExecutionType.UNKNOWN) extends IMonitoredAction[Try[RestQuery]]
