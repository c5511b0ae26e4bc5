// Host stand-in: the older microflow action API, in which an action names itself and its output
// variable and answers its result as an object; the root-package XmlImportAction of 004 extends it
// (see README, "Host stand-in").
package com.dravivo.modules.microflowengine.actions

import com.dravivo.modules.microflowengine.microflow.Microflow

abstract class MicroflowAction {
  def getName: String

  /** The variable that receives the result; empty when the result is not kept. */
  def getOutputVariableName: String

  def execute(microflow: Microflow): AnyRef
}
