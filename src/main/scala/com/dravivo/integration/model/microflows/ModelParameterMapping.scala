/*
 * Declares a model element that pairs a parameter name with an optional value. Its companion
 * factory rebuilds it from ModelData, using the same "Parameter" and "Value" keys that its
 * ModelProperty annotations name.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, _}

case class ModelParameterMapping(id: UUID,
                            @ModelProperty(name = "Parameter") parameter: String,
                            @ModelProperty(name = "Value") value: Option[String],
                            container: LazyContainer)
  extends ModelElement

object ModelParameterMapping {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelParameterMapping =
    new ModelParameterMapping(
      id,
      data[String]("Parameter"),
      data[Option[String]]("Value"),
      container
    )
}
