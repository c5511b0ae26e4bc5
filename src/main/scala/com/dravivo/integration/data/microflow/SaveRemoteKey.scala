/*
 * Contract for storing the remote key from a create response's location header against a local
 * object.
 */
package com.dravivo.integration.data.microflow

import com.dravivo.integration.data.odata.ODataEntity
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

import scala.util.Try

trait SaveRemoteKey {
  def apply(locationHeader: String, mxId: IDravivoIdentifier, oDataEntity: ODataEntity): Try[Unit]
}
