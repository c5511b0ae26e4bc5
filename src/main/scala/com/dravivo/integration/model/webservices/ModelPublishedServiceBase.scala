/*
 * A published service document in the model, holding its versioned services.
 */
package com.dravivo.integration.model.webservices

import com.dravivo.modelstorage.ModelElement
import com.dravivo.model.projects.ModelDocument
import java.util

trait ModelPublishedServiceBase extends ModelElement with ModelDocument {
  def getVersionedServices: util.List[ModelVersionedService]
}
