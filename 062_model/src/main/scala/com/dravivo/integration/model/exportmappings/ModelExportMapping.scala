package com.dravivo.integration.model.exportmappings

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage._

/**
 * An export mapping document.
 */
case class ModelExportMapping(id: UUID,
                              @ModelProperty(name = "Name") name: String,
                              @ModelProperty(name = "QualifiedName") qualifiedName: String,
                              container: LazyContainer)
  extends ModelDocument

object ModelExportMapping {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelExportMapping =
    new ModelExportMapping(id, data("Name"), data("QualifiedName"), container)
}
