/*
 * Converts 64-bit identifiers between local and remote numbering by replacing the entity id in the
 * top 16 bits and keeping the 48-bit object id. Remote lookups work only for registered entities,
 * while local ids get their entity id from MyCore by name.
 */
package com.dravivo.integration.data.odata

import com.dravivo.integration.data.internal.MyCore

import scala.collection.mutable

class EntityIdentifierMap(myCore : MyCore) {

  private val localToRemoteEntityId = mutable.Map[Short, Short]()

  // An identifier holds the entity id above the lowest 48 bits and the object id in them
  private val significantBits = 48
  /**
   * Equals 2^48 - 1, so masking keeps only the object id bits.
   */
  private val objectIdBitmask = 281474976710655L

  def contains(localEntityId: Short): Boolean = {
    localToRemoteEntityId.contains(localEntityId)
  }

  def register(localId: Long, remoteId: Long): Long = {
    val localEntityId = entityIdFromIdentifier(localId)
    register(localEntityId, remoteId)
    // This is never None, since the entity mapping was just added.
    return remote(localId).get
  }

  def register(localEntityId: Short, remoteId: Long): Unit = {
    val remoteEntityId = entityIdFromIdentifier(remoteId)
    // Registering the same local entity id again overwrites its remote entity id.
    localToRemoteEntityId += (localEntityId -> remoteEntityId)
  }

  def local(remoteId: Long, entityName: String) = {
    val localEntityId = myCore.getEntityId(entityName)
    val objectId = remoteId & objectIdBitmask

    val newId = createIdentifier(localEntityId, objectId)
    myCore.createDravivoIdentifier(newId)
  }

  def remote(localId: Long) = {
    val localEntityId = entityIdFromIdentifier(localId)
    // This is None when the entity was never registered.
    localToRemoteEntityId.get(localEntityId)
      .map(entityId => createIdentifier(entityId, localId & objectIdBitmask))
  }

  private def entityIdFromIdentifier(identifier: Long): Short = {
    (identifier >> significantBits).asInstanceOf[Short]
  }

  /**
   * objectId must fit in 48 bits or it spills into the entity id; for example, entity 3 with
   * object 5 gives 3·2^48 + 5.
   */
  private def createIdentifier(entityId: Short, objectId: Long): Long = {
    (entityId.asInstanceOf[Long] << significantBits) | objectId
  }
}
