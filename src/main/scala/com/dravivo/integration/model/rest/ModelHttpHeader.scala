/*
 * Builds an HTTP header element from stored model data, read under the Name and Value keys. The
 * value is a parameterized value rather than plain text, unlike the name.
 */
package com.dravivo.integration.model.rest

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

import java.util.UUID

object ModelHttpHeader {
  def apply(
    id: UUID,
    container: LazyContainer,
    data: ModelData
  ): ModelHttpHeader = {
    ModelHttpHeader(id, data("Name"), data("Value"), container)
  }
}

case class ModelHttpHeader(
  id: UUID,
  @ModelProperty(name = "Name")
  name: String,
  @ModelProperty(name = "Value")
  value: ModelParameterizedValue,
  container: LazyContainer
) extends ModelElement
