/*
 * Builds a microflow action from stored model data. The action names a variable to send, carries a
 * refresh-in-client flag and an error-handling type, and keeps its container, which is resolved
 * lazily.
 */
package com.dravivo.integration.model.microflows

import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import java.util.UUID

object ModelSendExternalObject {
  def apply(
    id: UUID,
    container: LazyContainer,
    data: ModelData
  ): ModelSendExternalObject = {
    // Arguments follow the case class field order, and each one is read from data under the same
    // key that its field's @ModelProperty annotation names.
    ModelSendExternalObject(
      id,
      data("VariableNameToBeSent"),
      data("RefreshInClient"),
      data("ErrorHandlingType"),
      container
    )
  }
}

case class ModelSendExternalObject(
  id: UUID,
  @ModelProperty(name = "VariableNameToBeSent")
  variableNameToBeSent: String,
  @ModelProperty(name = "RefreshInClient")
  refreshInClient: Boolean,
  @ModelProperty(name = "ErrorHandlingType")
  errorHandlingType: ModelErrorHandlingType,
  container: LazyContainer
) extends ModelMicroflowAction
