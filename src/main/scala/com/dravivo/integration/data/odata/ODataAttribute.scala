/*
 * Describes one mapped OData attribute by its remote name, remote type string and capabilities,
 * built from a model mapping plus an attribute name.
 */
package com.dravivo.integration.data.odata

import com.dravivo.integration.data.odata.ODataAttribute._
import com.dravivo.integration.model.rest.ModelODataMappedValue

case class ODataAttribute(
  name: String,
  remoteType: RemoteType,
  attribute: String,
  capabilities: DataMemberCapabilties
)

object ODataAttribute {

  type RemoteType = String

  object RemoteType {
    val Guid: RemoteType = "Edm.Guid"
  }

  /**
   * Copies the remote name and type from the model and derives capabilities from it.
   */
  def apply(model: ModelODataMappedValue, attribute: String): ODataAttribute = new ODataAttribute(
    name = model.remoteName(),
    remoteType = model.remoteType(),
    attribute = attribute,
    capabilities = DataMemberCapabilties(model)
  )
}
