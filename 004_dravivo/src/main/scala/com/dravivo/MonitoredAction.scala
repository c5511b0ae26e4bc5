/*
 * Packages a context, an action name and an execution type into an IMonitoredAction[Unit], and
 * exposes the default execution type taken from ExecutionTypeProvider.
 */
package com.dravivo

import com.dravivo.systemwideinterfaces.core.IContext.ExecutionType
import com.dravivo.systemwideinterfaces.core.{IContext, IMonitoredAction}

object MonitoredAction {
  def getDefaultExecutionType: ExecutionType = {
    ExecutionTypeProvider.getDefaultExecutionType
  }
}

/**
 * Each getter returns its constructor argument unchanged.
 */
class MonitoredAction(context: IContext,
                      actionName: String,
                      actionExecutionType: ExecutionType) extends IMonitoredAction[Unit] {

  def monitorContext: IContext = context

  def monitorActionName: String = actionName

  def executionType: ExecutionType = actionExecutionType
}
