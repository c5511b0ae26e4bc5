package com.dravivo.integration.model.exportmappings

import com.dravivo.modelstorage.{ModelElement, ModelProperty}

class ModelMicroflowCallParameterMapping(container: ModelElement) extends ModelElement(container) {
  @ModelProperty(name = "Parameter")
  protected var parameter: String = _

  /**
   * Defaults to 0 if the property is never set.
   */
  @ModelProperty(name = "LevelOfParent")
  protected var levelOfParent: Int = _

  def getParameter: String = parameter

  def getLevelOfParent: Int = levelOfParent
}
