package com.dravivo.integration.model.exportxmlaction

import com.dravivo.modelstorage.{ModelProperty, ModelElement}

class ModelStringExport(container: ModelElement) extends ModelOutputMethod(container) {
  @ModelProperty(name = "OutputVariableName")
  protected var outputVariableName: String = _

  /**
   * The inferred type is String, and it is null until set.
   */
  def getOutputVariableName = { outputVariableName }

}
