// Host stand-in: the older microflow action API (a name, the output variable, execute over a
// microflow answering the result) that the older actions extend (see README, "Host stand-in").
package com.dravivo.modules.microflowengine.actions

import com.dravivo.modules.microflowengine.microflow.Microflow

trait MicroflowAction {
  def getName: String

  def getOutputVariableName: String

  def execute(microflow: Microflow): AnyRef
}
