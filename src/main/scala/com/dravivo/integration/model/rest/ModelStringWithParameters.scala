/*
 * A parameterized value that holds a single string. The companion apply builds it by reading the
 * Value key from ModelData and taking the id and container from the caller.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelStringWithParameters(
                                      id: UUID,
                                      @ModelProperty(name = "Value")
                                      value: String,
                                      container: LazyContainer
                                    ) extends ModelParameterizedValue

object ModelStringWithParameters {
  def apply(
             id: UUID,
             container: LazyContainer,
             data: ModelData
           ): ModelStringWithParameters = {
    // The "Value" key must stay in step with the @ModelProperty name on the value field.
    ModelStringWithParameters(
      id = id,
      value = data("Value"),
      container = container
    )
  }
}
