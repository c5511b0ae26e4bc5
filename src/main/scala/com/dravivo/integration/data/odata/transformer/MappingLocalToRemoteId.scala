/*
 * Keeps local-to-remote entity id pairs in a mutable map with no locking. Adding a key again for
 * the same local id replaces the remote id stored earlier.
 */
package com.dravivo.integration.data.odata.transformer

class MappingLocalToRemoteId() extends RemoteKeyStore {
  private val localToRemoteEntityId = scala.collection.mutable.Map[Short, Short]()

  override def addKey(localEntityId: Short, remoteEntityId: Short): Unit = {
    localToRemoteEntityId.put(localEntityId, remoteEntityId)
  }

  override def getKey(localEntityId: Short): Option[Short] = {
    localToRemoteEntityId.get(localEntityId)
  }

  override def contains(localEntityId: Short): Boolean = {
    localToRemoteEntityId.contains(localEntityId)
  }
}
