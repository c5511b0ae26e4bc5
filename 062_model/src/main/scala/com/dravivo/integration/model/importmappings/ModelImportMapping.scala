package com.dravivo.integration.model.importmappings

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage._

/**
 * An import mapping document.
 */
case class ModelImportMapping(id: UUID,
                              @ModelProperty(name = "Name") name: String,
                              @ModelProperty(name = "QualifiedName") qualifiedName: String,
                              container: LazyContainer)
  extends ModelDocument

object ModelImportMapping {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelImportMapping =
    new ModelImportMapping(id, data("Name"), data("QualifiedName"), container)
}
