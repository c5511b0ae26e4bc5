/*
 * Models form-data request handling as an ordered list of ModelFormDataPart elements stored under
 * Parts, plus an id and LazyContainer. The companion apply rebuilds it from ModelData.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelFormDataRequestHandling(id: UUID,
                                   @ModelProperty(name = "Parts", elementType = classOf[ModelFormDataPart])
                                   parts: IndexedSeq[ModelFormDataPart],
                                   container: LazyContainer)
  extends ModelRequestHandling

object ModelFormDataRequestHandling {

  /**
   * The parts are read under the same name that the annotation on parts declares.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelFormDataRequestHandling = {
    ModelFormDataRequestHandling(
      id = id,
      container = container,
      parts = data[IndexedSeq[ModelFormDataPart]]("Parts")
    )
  }

}
