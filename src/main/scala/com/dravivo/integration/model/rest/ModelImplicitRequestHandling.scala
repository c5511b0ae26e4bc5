/*
 * Models request handling that consists only of an implicit export mapping, as a
 * ModelRequestHandling subtype tied to its lazy container.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelImplicitRequestHandling(id: UUID,
                                        @ModelProperty(name = "ImplicitExportMapping") implicitExportMapping: ModelImplicitExportMapping,
                                        container: LazyContainer)
  extends ModelRequestHandling

object ModelImplicitRequestHandling {
  /**
   * Reads the nested mapping from ModelData under the annotation's key, typed directly as a
   * ModelImplicitExportMapping.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelImplicitRequestHandling = {
    new ModelImplicitRequestHandling(
      id,
      data[ModelImplicitExportMapping]("ImplicitExportMapping"),
      container
    )
  }
}
