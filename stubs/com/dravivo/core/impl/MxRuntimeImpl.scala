// Host stand-in: the runtime as the oldest code reaches it, through a static instance; that code
// only takes its loggers from it (see README, "Host stand-in").
package com.dravivo.core.impl

import com.dravivo.logging.{ILogManager, ILogNode, LogManager}

class MxRuntimeImpl private (logManager: ILogManager) {
  def getLogger(name: String): ILogNode = logManager.getLogNode(name)
}

object MxRuntimeImpl {
  /** Its loggers show info and above. */
  private val instance = new MxRuntimeImpl(new LogManager(2))

  def getInstance(): MxRuntimeImpl = instance
}
