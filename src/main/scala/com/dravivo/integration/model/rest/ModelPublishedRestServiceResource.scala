/*
 * Holds a published REST resource, a name and its operations, which the companion's apply reads
 * from the stored Name and Operations properties. Neither gets a default, so a missing value
 * reaches the case class as the storage returns it.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.modelstorage._

/**
 * A resource of a published REST service: a group of operations.
 */
case class ModelPublishedRestServiceResource(id: UUID,
                                             @ModelProperty(name = "Name") name: String,
                                             @ModelProperty(name = "Operations", elementType = classOf[ModelPublishedRestServiceOperation]) operations: IndexedSeq[ModelPublishedRestServiceOperation],
                                             container: LazyContainer)
  extends ModelElement

object ModelPublishedRestServiceResource {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPublishedRestServiceResource =
    new ModelPublishedRestServiceResource(id, data("Name"), data("Operations"), container)
}
