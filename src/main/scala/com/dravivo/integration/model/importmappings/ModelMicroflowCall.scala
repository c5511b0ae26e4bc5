/*
 * Names a microflow as a string and keeps an ordered list of parameter mappings for the call.
 * Object mapping elements use it as their custom handler call. The list is registered with
 * ModelMicroflowCallParameterMapping as its element type.
 */
package com.dravivo.integration.model.importmappings

import java.util
import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

class ModelMicroflowCall(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  def this(container: ModelElement) = this(null, container)

  @ModelProperty(name = "ParameterMappings", elementType = classOf[ModelMicroflowCallParameterMapping])
  protected var parameterMappings: util.List[ModelMicroflowCallParameterMapping] = new util.ArrayList[ModelMicroflowCallParameterMapping]()
  @ModelProperty(name = "Microflow")
  protected var microflow: String = _

  /**
   * Wraps the list in a read-only view, so callers cannot add or remove mappings, though later
   * changes to the field's list still show through.
   */
  def getParameterMappings: util.List[ModelMicroflowCallParameterMapping] = util.Collections.unmodifiableList(parameterMappings)

  def getMicroflow: String = microflow
}
