/*
 * Adds no members to ModelVersionedServiceImpl, and its one-argument constructor supplies a null
 * id.
 */
package com.dravivo.integration.model.webservices;

import java.util.UUID

import com.dravivo.modelstorage.ModelElement

class ModelPublishedNewService(id: UUID, element: ModelElement) extends ModelVersionedServiceImpl(id, element) {
  def this(element: ModelElement) = this(null, element)
}
