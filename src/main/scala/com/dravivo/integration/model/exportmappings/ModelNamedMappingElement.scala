/*
 * Adds a stored Path string to the mapping element base; object and value mapping elements both
 * extend it.
 */
package com.dravivo.integration.model.exportmappings

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelProperty}

abstract class ModelNamedMappingElement(id: UUID, container: ModelElement) extends ModelMappingElement(id, container) {
  @ModelProperty(name = "Path")
  protected var path: String = _

  def getPath: String = path
}
