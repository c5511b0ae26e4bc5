/*
 * Builds an ODataKey from its REST model by converting each part through ODataKeyPart, with the
 * same LocalComponent passed to every part.
 */
package com.dravivo.integration.data.odata

import com.dravivo.basis.component.LocalComponent
import com.dravivo.integration.model.rest.ModelODataKey

case class ODataKey(
  parts: IndexedSeq[ODataKeyPart]
)

object ODataKey {

  def apply(model: ModelODataKey, component: LocalComponent): ODataKey = {
    ODataKey(model.parts.map(ODataKeyPart(_, component)))
  }

}
