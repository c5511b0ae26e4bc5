/*
 * Builds the model record for a microflow action that calls an external action, reading the
 * consumed service, name and error handling type from stored model data by string key.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.model.microflows._
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelCallExternalAction {
  /**
   * Each key read here matches a ModelProperty name on the case class, so renaming a property
   * means changing both places.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelCallExternalAction = new ModelCallExternalAction(
    id,
    data[String]("ConsumedODataService"),
    data[String]("Name"),
    data[ModelErrorHandlingType]("ErrorHandlingType"),
    container
  )
}

case class ModelCallExternalAction(id: UUID,
                                   @ModelProperty(name = "ConsumedODataService") consumedODataService: String,
                                   @ModelProperty(name = "Name") name: String,
                                   @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                   container: LazyContainer) extends ModelMicroflowAction
