/*
 * Contract for turning a remote id and an entity name into a local identifier.
 */
package com.dravivo.integration.data.odata

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

trait IdentifierMapping {

  def local(remoteId: Long, entityName: String): IDravivoIdentifier

}
