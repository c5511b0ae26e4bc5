/*
 * Builds the model record for an export mapping parameter value, whose one stored property is a
 * value expression string, and types it as an expression-based code action parameter value.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.model.microflows._
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelExportMappingParameterValue {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelExportMappingParameterValue = new ModelExportMappingParameterValue(
    id,
    data[String]("ValueExpression"),
    container
  )
}

case class ModelExportMappingParameterValue(id: UUID, @ModelProperty(name = "ValueExpression") valueExpression: String, container: LazyContainer) extends ModelExpressionBasedCodeActionParameterValue
