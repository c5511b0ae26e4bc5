package com.dravivo.integration.data.odata

import com.dravivo.model.domainmodels.ModelEntity

case class EntityCapabilities(countable: Boolean, creatable: Boolean, topSupported: Boolean, skipSupported: Boolean)

object EntityCapabilities {

  val default = EntityCapabilities(countable = true, creatable = true, topSupported = true, skipSupported = true)

  def apply(modelEntity: ModelEntity): EntityCapabilities = {
    // Wrapping in Option turns a null source into None, so the all-true default is returned
    // instead of dereferencing null.
    Option(modelEntity.getSource) match {
      case Some(v) =>
        EntityCapabilities(v.isCountable, v.isCreatable, v.isTopSupported, v.isSkipSupported)
      case None =>
        // Entities without a source support everything
        default
    }
  }
}
