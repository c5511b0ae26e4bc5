package com.dravivo.integration.model.integration

import com.dravivo.modelstorage.ModelElement
import java.util

/**
 * No lookup by version number is offered, so callers must scan this list.
 */
trait ModelPublishedServiceBase extends ModelElement {
  def getVersionedWebServices: util.List[ModelVersionedService]
}
