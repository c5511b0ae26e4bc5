/*
 * Holds an entity's count, create, top and skip support flags, read from a remote entity source
 * or, if none, all true.
 */
package com.dravivo.integration.data.odata

import com.dravivo.integration.model.rest.ModelODataRemoteEntitySource

case class EntityCapabilities(countable: Boolean, creatable: Boolean, topSupported: Boolean, skipSupported: Boolean)

object EntityCapabilities {

  val default = EntityCapabilities(countable = true, creatable = true, topSupported = true, skipSupported = true)

  def apply(source: ModelODataRemoteEntitySource): EntityCapabilities = {
    // Option turns a null source into None, so null yields default rather than a
    // NullPointerException.
    Option(source) match {
      case Some(v) =>
        EntityCapabilities(v.isCountable, v.isCreatable, v.isTopSupported, v.isSkipSupported)
      case None =>
        // Entities without a source support everything
        default
    }
  }
}
