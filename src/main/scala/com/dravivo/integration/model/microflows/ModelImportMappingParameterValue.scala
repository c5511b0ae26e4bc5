/*
 * Models a code action parameter value that pairs an optional import mapping with a value
 * expression, both bound to stored names by ModelProperty. The companion apply reads those names
 * from ModelData and adds the given id and container.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.model.microflows.ModelExpressionBasedCodeActionParameterValue
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelImportMappingParameterValue(id: UUID,
                                        @ModelProperty(name = "ImportMapping")
                                        importMapping: Option[String],
                                        @ModelProperty(name = "ValueExpression")
                                        valueExpression: String,
                                        container: LazyContainer)
  extends ModelExpressionBasedCodeActionParameterValue

object ModelImportMappingParameterValue {

  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelImportMappingParameterValue = {
    ModelImportMappingParameterValue(
      id = id,
      container = container,
      importMapping = data[Option[String]]("ImportMapping"),
      valueExpression = data[String]("ValueExpression")
    )
  }

}
