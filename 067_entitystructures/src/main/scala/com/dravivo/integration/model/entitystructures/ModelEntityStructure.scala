/*
 * Entity-structure model element that inherits all behaviour from ModelMxSchema and adds only a
 * container-only constructor.
 */
package com.dravivo.integration.model.entitystructures

import java.util.UUID

import com.dravivo.integration.model.xmlschemas.ModelMxSchema
import com.dravivo.modelstorage.ModelElement

class ModelEntityStructure(id: UUID, container: ModelElement) extends ModelMxSchema(id, container) {
  /**
   * Forwards a null id to the parent constructor.
   */
  def this(container: ModelElement) = this(null, container)
}
