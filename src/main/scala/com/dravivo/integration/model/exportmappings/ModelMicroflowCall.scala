/*
 * Names a microflow by a stored string and keeps the parameter mappings passed to it; entity
 * sources hold one of these to obtain objects.
 */
package com.dravivo.integration.model.exportmappings

import java.util.{ArrayList, Collections, List, UUID}

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

class ModelMicroflowCall(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  def this(container: ModelElement) = this(null, container)

  @ModelProperty(name = "ParameterMappings", elementType = classOf[ModelMicroflowCallParameterMapping])
  protected var parameterMappings: List[ModelMicroflowCallParameterMapping] = new ArrayList[ModelMicroflowCallParameterMapping]

  @ModelProperty(name = "Microflow")
  protected var microflow: String = _

  /**
   * The field starts as an empty list, so with no stored mappings this yields an empty, read-only
   * view.
   */
  def getParameterMappings: List[ModelMicroflowCallParameterMapping] = Collections.unmodifiableList(this.parameterMappings)

  def getMicroflow: String = microflow
}
