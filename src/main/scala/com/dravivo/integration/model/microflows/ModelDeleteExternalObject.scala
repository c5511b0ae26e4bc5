/*
 * Builds the model record for a microflow action that deletes an external object, reading the
 * variable name, a client refresh flag and the error handling type from stored model data.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.model.microflows._
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelDeleteExternalObject {
  /**
   * Values are passed in constructor order, while id and container come from the caller unchanged
   * rather than from the data.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDeleteExternalObject = new ModelDeleteExternalObject(
    id,
    data[String]("DeleteVariableName"),
    data[Boolean]("RefreshInClient"),
    data[ModelErrorHandlingType]("ErrorHandlingType"),
    container
  )
}

case class ModelDeleteExternalObject(id: UUID,
                                     @ModelProperty(name = "DeleteVariableName") deleteVariableName: String,
                                     @ModelProperty(name = "RefreshInClient") refreshInClient: Boolean,
                                     @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                     container: LazyContainer) extends ModelMicroflowAction
