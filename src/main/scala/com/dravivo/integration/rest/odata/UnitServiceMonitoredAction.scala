/*
 * Defines a monitored action with a Try[Unit] result, holding a context, an action name and an
 * execution type.
 */
package com.dravivo.integration.rest.odata

import com.dravivo.basis.actionmanagement.IMonitoredAction
import com.dravivo.systemwideinterfaces.core.IContext

import scala.util.Try

/**
 * Execution type defaults to UNKNOWN when omitted.
 */
case class UnitServiceMonitoredAction(monitorContext: IContext,
                                      monitorActionName: String,
                                      executionType: IContext.ExecutionType =
                                        IContext.ExecutionType.UNKNOWN)
    extends IMonitoredAction[Try[Unit]]
