package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.modelstorage._

/**
 * A parameter of a published REST operation (or of the service, for its authentication
 * microflow): where its value comes from, and the qualified microflow parameter it fills.
 */
case class ModelRestOperationParameter(id: UUID,
                                       @ModelProperty(name = "Name") name: String,
                                       @ModelProperty(name = "MicroflowParameter") microflowParameter: String,
                                       @ModelProperty(name = "DataType") dataType: String,
                                       @ModelProperty(name = "ParameterType") parameterType: ModelRestOperationParameterType,
                                       container: LazyContainer)
  extends ModelElement

object ModelRestOperationParameter {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelRestOperationParameter =
    new ModelRestOperationParameter(id, data("Name"), data("MicroflowParameter"), data("DataType"), data("ParameterType"), container)
}
