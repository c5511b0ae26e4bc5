/*
 * Declares a microflow action holding a selected operation name, a body variable name, a sequence
 * of ModelParameterMapping children and an error handling type. The companion apply reads each
 * field from ModelData under the key given in that field's ModelProperty annotation. The nested
 * mappings are read as one IndexedSeq of already-built ModelParameterMapping elements.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}
import com.dravivo.modelstorage.{LazyContainer, _}

case class ModelRestOperationCallAction(id: UUID,
                                        @ModelProperty(name = "SelectedOperation") selectedOperation: String,
                                        @ModelProperty(name = "BodyVariableName") bodyVariableName: String,
                                        @ModelProperty(
                                          name = "ParameterMappings",
                                          elementType = classOf[ModelParameterMapping]
                                        )
                                        parameterMappings: IndexedSeq[ModelParameterMapping],
                                        @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                        container: LazyContainer)
  extends ModelMicroflowAction

object ModelRestOperationCallAction {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelRestOperationCallAction =
    new ModelRestOperationCallAction(
      id,
      data[String]("SelectedOperation"),
      data[String]("BodyVariableName"),
      data[IndexedSeq[ModelParameterMapping]]("ParameterMappings"),
      data[ModelErrorHandlingType]("ErrorHandlingType"),
      container
    )
}
