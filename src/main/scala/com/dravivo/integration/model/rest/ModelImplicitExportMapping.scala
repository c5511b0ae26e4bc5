/*
 * Holds an implicit export mapping as an immutable model element: a name, an export object mapping
 * element, a null-value option and its lazy container, filled from a ModelData record by the
 * companion factory.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.integration.model.exportmappings.ModelExportObjectMappingElement
import com.dravivo.integration.model.microflows.ModelNullValueOption
import com.dravivo.modelstorage._

case class ModelImplicitExportMapping(id: UUID,
                                      @ModelProperty(name = "Name") name: String,
                                      @ModelProperty(name = "Mapping") mapping: ModelExportObjectMappingElement,
                                      @ModelProperty(name = "NullValueOption") nullValueOption: ModelNullValueOption,
                                      container: LazyContainer)
  extends ModelElement

object ModelImplicitExportMapping {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelImplicitExportMapping = {
    new ModelImplicitExportMapping(
      id,
      data[String]("Name"),
      data[ModelExportObjectMappingElement]("Mapping"),
      data[ModelNullValueOption]("NullValueOption"),
      container
    )
  }
}
