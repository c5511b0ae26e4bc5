/*
 * Data member subtype that adds no state or behaviour, so id attributes differ from other members
 * only by their class.
 */
package com.dravivo.integration.model.webservices

import com.dravivo.modelstorage.ModelElement
import java.util.UUID

class ModelDataIdAttributeImpl(id: UUID, container: ModelElement) extends com.dravivo.integration.model.webservices.ModelDataMemberImpl(id, container) {
  def this(container: ModelElement) {
    this(null, container)
  }

}
