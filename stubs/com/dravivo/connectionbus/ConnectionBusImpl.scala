// Host stand-in: the connection bus and an in-memory remote key mapping (see README, "Host stand-in").
package com.dravivo.connectionbus

import java.util.UUID

import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.basis.connectionbus.handler.{DataSourceQueryHandler, RemoteKeyMapping}
import com.dravivo.basis.connectionbus.handler.RemoteKeyMapping.RemoteKey
import com.dravivo.basis.objectmanagement.DravivoIdentifier
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

import scala.collection.concurrent.TrieMap

/** `newId` gives a fresh object id for a remote key seen the first time. */
class ConnectionBusImpl(newId: () => Long) extends ConnectionBus {
  @volatile private var handlers: List[DataSourceQueryHandler] = Nil
  private val keyMapping = new InMemoryRemoteKeyMapping(newId)

  def addDataSourceQueryHandler(handler: DataSourceQueryHandler): Unit = synchronized { handlers = handlers :+ handler }
  def getDataSourceQueryHandlers: List[DataSourceQueryHandler] = handlers
  def getRemoteKeyMapping: RemoteKeyMapping = keyMapping
}

class InMemoryRemoteKeyMapping(newId: () => Long) extends RemoteKeyMapping {
  private val keys = TrieMap.empty[(UUID, Long), RemoteKey]
  private val ids = TrieMap.empty[(UUID, RemoteKey), Long]

  def getPKFromDravivoIds(entity: UUID, identifiers: IDravivoIdentifier*): Seq[RemoteKey] =
    identifiers.flatMap(i => keys.get(entity -> i.toLong))

  def getDravivoIdFromPKs(entity: UUID, remoteKeys: Seq[RemoteKey]): Seq[IDravivoIdentifier] = synchronized {
    remoteKeys.map { key =>
      val id = ids.getOrElseUpdate(entity -> key, newId())
      keys.put(entity -> id, key)
      new DravivoIdentifier(id, null)
    }
  }

  def saveRemotePKs(entity: UUID, mappings: (IDravivoIdentifier, RemoteKey)*): Unit = synchronized {
    mappings.foreach { case (id, key) => keys.put(entity -> id.toLong, key); ids.put(entity -> key, id.toLong) }
  }

  def deleteRemotePKs(entity: UUID, identifiers: Seq[IDravivoIdentifier]): Unit = synchronized {
    identifiers.foreach(i => keys.remove(entity -> i.toLong).foreach(k => ids.remove(entity -> k)))
  }
}
