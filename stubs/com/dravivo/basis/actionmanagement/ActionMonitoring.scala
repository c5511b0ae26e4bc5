// Host stand-in: the monitor of running actions (see README, "Host stand-in"): it keeps the actions
// that run now, by name, while they run.
package com.dravivo.basis.actionmanagement

import com.dravivo.logging.ILogManager
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IContext.ExecutionType

import scala.collection.concurrent.TrieMap

class ActionManager {
  val running: TrieMap[Object, (String, ExecutionType)] = TrieMap.empty
}

object ActionMonitoring {
  def monitor[T](actionManager: ActionManager, logManager: ILogManager, context: IContext, name: String,
                 executionType: ExecutionType)(action: => T): T = {
    val key = new Object
    actionManager.running.put(key, (name, executionType))
    try action finally actionManager.running.remove(key)
  }
}
