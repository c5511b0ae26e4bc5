package com.dravivo.integration.model.importmappings

import com.dravivo.modelstorage.{ModelElement, ModelProperty}

/**
 * Both fields start as null. The getters pass null through unchanged.
 */
class ModelMicroflowCallParameterMapping(container: ModelElement) extends ModelElement(container) {
  @ModelProperty(name = "Parameter")
  protected var parameter: String = _

  @ModelProperty(name = "ValueElementPath")
  protected var valueElementPath: String = _

  def getParameter: String = parameter

  def getValueElementPath: String = valueElementPath
}
