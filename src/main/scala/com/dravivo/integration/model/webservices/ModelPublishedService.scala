/*
 * A bare subclass of ModelPublishedServiceBaseImpl that adds only a constructor passing a null id.
 */
package com.dravivo.integration.model.webservices

import java.util.UUID

import com.dravivo.modelstorage.ModelElement

class ModelPublishedService(id: UUID, element: ModelElement) extends ModelPublishedServiceBaseImpl(id, element) {
  def this(element: ModelElement) = this(null, element)
}
