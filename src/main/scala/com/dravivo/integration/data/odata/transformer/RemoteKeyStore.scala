/*
 * Maps local entity ids to remote entity ids, and getKey returns None for an unknown id.
 */
package com.dravivo.integration.data.odata.transformer

trait RemoteKeyStore {
  def addKey(localEntityId: Short, remoteEntityId: Short): Unit

  def getKey(localEntityId: Short): Option[Short]

  def contains(localEntityId: Short): Boolean
}
