// Host stand-in: the microflow action API that plug-ins extend (see README, "Host stand-in").
package com.dravivo.microflows

import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.modules.microflowengine.microflow.{Microflow, ReturnValue}

trait MicroflowAction {
  def name: String = getClass.getSimpleName

  def execute(microflow: Microflow): ReturnValue

  def inputVariableNames: Set[String] = Set.empty
}

trait MicroflowActionFactory {
  def supported: Set[Class[_ <: ModelMicroflowAction]]

  def create(modelAction: ModelMicroflowAction): MicroflowAction
}
