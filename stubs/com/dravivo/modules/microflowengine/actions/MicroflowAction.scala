// Host stand-in: the older microflow action API (a name, its input constants and variables, the
// output variable, execute over a microflow answering the result) that the older actions extend
// (see README, "Host stand-in").
package com.dravivo.modules.microflowengine.actions

import com.dravivo.modules.microflowengine.microflow.Microflow

trait MicroflowAction {
  def getName: String

  def getInputConstants: java.util.Map[String, Object] = java.util.Collections.emptyMap()

  def getInputVariableNames: java.util.Set[String] = java.util.Collections.emptySet()

  /** The variable that gets the result of execute; empty for none. */
  def getOutputVariableName: String

  def execute(microflow: Microflow): AnyRef
}
