// Host stand-in: an action that the runtime monitors while it runs (see README, "Host stand-in").
package com.dravivo.basis.actionmanagement

import com.dravivo.basis.component.MxRuntime
import com.dravivo.systemwideinterfaces.core.IContext

trait IMonitoredAction[T] {
  def monitorContext: IContext
  def monitorActionName: String
  def executionType: IContext.ExecutionType

  /** Runs the action; its name, type and duration go to the runtime's log at debug level. */
  def monitor(runtime: MxRuntime, action: => T): T = {
    val logger = runtime.getLogger("ActionManager")
    val start = System.currentTimeMillis()
    try action
    finally logger.debug(s"$executionType action '$monitorActionName' took ${System.currentTimeMillis() - start} ms")
  }
}
