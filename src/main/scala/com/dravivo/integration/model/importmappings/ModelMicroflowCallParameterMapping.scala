/*
 * Pairs a parameter name with the path of the element that supplies its value, both as strings
 * that stay null until assigned. ModelMicroflowCall holds a list of these.
 */
package com.dravivo.integration.model.importmappings

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

class ModelMicroflowCallParameterMapping(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  def this(container: ModelElement) = this(null, container)

  @ModelProperty(name = "Parameter")
  protected var parameter: String = _

  @ModelProperty(name = "ValueElementPath")
  protected var valueElementPath: String = _

  def getParameter: String = parameter

  def getValueElementPath: String = valueElementPath
}
