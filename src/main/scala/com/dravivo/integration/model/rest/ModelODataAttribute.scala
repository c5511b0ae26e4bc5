/*
 * Model element carrying a single annotated name, readable through a getter.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

class ModelODataAttribute(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  @ModelProperty(name = "Name")
  protected var name: String = _

  /**
   * Returns null until the field is assigned, because its underscore default is null.
   */
  def getName: String = name
}
