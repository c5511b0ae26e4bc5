// Host stand-in: the microflow action API of the older host, which actions of an older version
// extend; the engine runs actions of com.dravivo.microflows (see README, "Host stand-in").
package com.dravivo.modules.microflowengine.actions

import com.dravivo.modules.microflowengine.microflow.Microflow

trait MicroflowAction {
  def getName: String

  def getInputConstants: java.util.Map[String, Object]

  def getInputVariableNames: java.util.Set[String]

  /** The variable that gets the result of execute; empty for none. */
  def getOutputVariableName: String

  def execute(microflow: Microflow): Any
}
