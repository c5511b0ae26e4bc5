/*
 * Builds the updatable and creatable flags for a data member, copied from a mapped value model or
 * taken from one side of a remote association source.
 */
package com.dravivo.integration.data.odata

import com.dravivo.integration.model.rest.ModelODataMappedValue
import com.dravivo.integration.model.rest.ModelODataRemoteAssociationSource

case class DataMemberCapabilties(updatable: Boolean, creatable: Boolean) {

}

object DataMemberCapabilties {

  def apply(model: ModelODataMappedValue): DataMemberCapabilties = {
    DataMemberCapabilties(model.updatable, model.creatable)
  }

  /**
   * Parent side reads the FromParent flags, otherwise the FromChild flags: thisSideIsParent =
   * false with updatableFromChild = true gives updatable = true.
   */
  def apply(model: ModelODataRemoteAssociationSource, thisSideIsParent: Boolean): DataMemberCapabilties = {
    if (thisSideIsParent) {
      DataMemberCapabilties(model.updatableFromParent, model.creatableFromParent)
    } else {
      DataMemberCapabilties(model.updatableFromChild, model.creatableFromChild)
    }
  }
}
