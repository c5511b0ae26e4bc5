package com.dravivo.integration.model.appservices

import com.dravivo.modelstorage.{ModelElement, ModelProperty}

class ModelAppServiceActionParameterMapping(element: ModelElement) extends ModelElement(element)
{
  /**
   * Both getters return null while the annotated property has not been assigned.
   */
  @ModelProperty(name = "Parameter")
  var parameter: String = _

  @ModelProperty(name = "Argument")
  var argument: String = _

  def getParameter: String = parameter

  def getArgument: String = argument

}
