/*
 * Maps an OData version to the namespace URIs found in its Atom payloads. The Atom namespace is
 * shared by every set. The data services, metadata, scheme and related-link URIs differ between
 * the two sets.
 */
package com.dravivo.integration.data.odata.reader

import com.dravivo.integration.model.rest.ModelODataVersion

sealed trait AtomNamespaces {
  val atom = "http://www.w3.org/2005/Atom"

  val dataServices: String
  val metadata: String

  val scheme: String

  /**
   * Appends the name directly to a fixed prefix, with no separator or encoding, so "Orders" yields
   * the prefix ending in "Orders".
   */
  def related(name: String): String
}

object AtomNamespaces {
  def apply(oDataVersion: ModelODataVersion): AtomNamespaces =
    oDataVersion match {
      // Versions 2 and 3 share the same namespace object, so both are read with identical URIs.
      case ModelODataVersion.ODATA2 | ModelODataVersion.ODATA3 =>
        ODataV3AtomNamespaces
      case ModelODataVersion.ODATA4 =>
        ODataV4AtomNamespaces
    }
}

object ODataV4AtomNamespaces extends AtomNamespaces {
  val dataServices = "http://docs.oasis-open.org/odata/ns/data"
  val metadata = "http://docs.oasis-open.org/odata/ns/metadata"

  val scheme = "http://docs.oasis-open.org/odata/ns/scheme"

  def related(name: String) = "http://docs.oasis-open.org/odata/ns/related/" + name
}

object ODataV3AtomNamespaces extends AtomNamespaces {
  val dataServices = "http://schemas.microsoft.com/ado/2007/08/dataservices"
  val metadata = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata"

  val scheme = "http://schemas.microsoft.com/ado/2007/08/dataservices/scheme"

  def related(name: String) = "http://schemas.microsoft.com/ado/2007/08/dataservices/related/" + name
}
