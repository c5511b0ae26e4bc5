package com.dravivo.integration.data.odata.transformer

import java.util.UUID

import com.dravivo.basis.connectionbus.handler.KeyPart
import com.dravivo.basis.objectmanagement.DravivoObject
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.integration.data.odata.ODataKeyPart
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

/**
  * Maps local identifiers to remote identifiers: in a query, and for objects to address them on the
  * remote service.
  */
trait LocalToRemoteIdentifier extends (QueryDef => QueryDef) {
  /** The remote key of each identifier, as pairs of key part and value. */
  def remoteValues(ids: Seq[IDravivoIdentifier], entityType: String, entityId: UUID): Seq[Seq[(ODataKeyPart, KeyPart)]]

  def remoteValue(id: IDravivoIdentifier, entityType: String, entityId: UUID): Seq[(ODataKeyPart, KeyPart)] =
    remoteValues(Seq(id), entityType, entityId).head

  def remoteValue(o: DravivoObject): Seq[(ODataKeyPart, KeyPart)] =
    remoteValue(o.getId, o.getType, o.getMetaObject.getModelGUID)
}
