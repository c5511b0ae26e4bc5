/*
 * Builds a local identifier by packing an entity id, found by name through MyCore, above the low
 * 48 bits of a remote id.
 */
package com.dravivo.integration.data.odata

import com.dravivo.integration.data.internal.MyCore
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

case class DravivoIdentifierMapping(myCore: MyCore) extends IdentifierMapping {

  private val ObjectIdBitmask: Long = 0x0000FFFFFFFFFFFFL

  override def local(remoteId: Long, entityName: String): IDravivoIdentifier = {
    val entityId = myCore.getEntityId(entityName)
    // Dropping the top 16 bits keeps them from overwriting the entity id.
    val objectId = remoteId & ObjectIdBitmask
    val newId = this.createIdentifier(entityId, objectId)
    myCore.createDravivoIdentifier(newId)
  }

  // Entity id goes in the upper 16 bits, object id in the lower 48 bits.
  private def createIdentifier(entityId: Short, objectId: Long): Long = {
    // Example: entity 2 and object 5 give 0x0002000000000005.
    entityId.toLong << 48 | objectId
  }

}
