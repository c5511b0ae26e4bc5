/*
 * Assigns a Long identifier to each distinct composite remote key and records the pairing both
 * ways in two in-memory maps. remoteToLocalIdentifiers reuses or creates identifiers under the
 * object's lock, and localToRemoteIdentifiers only reads them back.
 */
package com.dravivo.integration.data.odata

import java.util.concurrent.atomic.AtomicLong

import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject
import com.dravivo.systemwideinterfaces.core.{IContext, IDataType}

class InMemoryLocalToRemoteMapping(keys: Seq[(String, IDataType)], entity: IMetaObject) extends LocalToRemoteMapping {
  private val remoteToLocalKeys = scala.collection.mutable.Map[Seq[(String, WrappedKeyPart)], Long]()
  private val localToRemoteKeys = scala.collection.mutable.Map[Long, Seq[(String, WrappedKeyPart)]]()

  private val significantBits = 48
  private val id = new AtomicLong(0)
  private val entityId: Short = entity.getId

  // The entity id occupies the bits above the running counter
  private def createIdentifier(): Long = {
    val newId = id.addAndGet(1)
    // With entityId 3, the third call gives (3 << 48) | 3 = 844424930131971.
    return (entityId.toLong << significantBits) | newId
  }

  override def remoteToLocalIdentifiers(entity: String, remoteKeys: Seq[Seq[(String, WrappedKeyPart)]]): Seq[Long] = {
    // Each check-and-insert holds the lock, so a key repeated in one call gets the same
    // identifier.
    remoteKeys.map(keys => this.synchronized {
      if (remoteToLocalKeys.contains(keys)) {
        remoteToLocalKeys(keys)
      } else {
        val newId = createIdentifier()
        remoteToLocalKeys.put(keys, newId)
        localToRemoteKeys.put(newId, keys)
        newId
      }
    }
    )
  }

  override def localToRemoteIdentifiers(entity: ModelEntityType, localKeys: Seq[Long], context: IContext): Seq[Seq[(String, WrappedKeyPart)]] = {
    // An identifier that was never issued makes the Map lookup throw NoSuchElementException.
    localKeys.map(key => this.synchronized { localToRemoteKeys(key) })
  }
}
