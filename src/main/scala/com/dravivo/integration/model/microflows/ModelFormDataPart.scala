/*
 * Models one form-data part as a stored element: a key, a value and a list of header entries, each
 * tied by ModelProperty to a stored name, plus an id and LazyContainer. The companion apply
 * rebuilds a part from ModelData.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

case class ModelFormDataPart(id: UUID,
                               @ModelProperty(name = "Key")
                               key: String,
                               @ModelProperty(name = "Value")
                               value: String,
                               @ModelProperty(name = "HeaderEntries", elementType = classOf[ModelHttpHeaderEntry])
                               headerEntries: IndexedSeq[ModelHttpHeaderEntry],
                               container: LazyContainer)
  extends ModelElement

object ModelFormDataPart {

  /**
   * Each name read here matches the ModelProperty name on the field it fills, and each type
   * argument matches that field's type.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelFormDataPart = {
    ModelFormDataPart(
      id = id,
      container = container,
      key = data[String]("Key"),
      value = data[String]("Value"),
      headerEntries = data[IndexedSeq[ModelHttpHeaderEntry]]("HeaderEntries")
    )
  }

}
