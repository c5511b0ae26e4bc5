/*
 * One entry of a microflow call's parameter list: the parameter name and an integer LevelOfParent,
 * both filled by storage.
 */
package com.dravivo.integration.model.exportmappings

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

class ModelMicroflowCallParameterMapping(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  def this(container: ModelElement) = this(null, container)

  @ModelProperty(name = "Parameter")
  protected var parameter: String = _

  @ModelProperty(name = "LevelOfParent")
  protected var levelOfParent: Int = _

  def getParameter: String = parameter

  /**
   * Stays 0 when storage sets nothing, as the Int field is initialised with _.
   */
  def getLevelOfParent: Int = levelOfParent
}
