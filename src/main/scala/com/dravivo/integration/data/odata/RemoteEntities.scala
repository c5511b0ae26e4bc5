package com.dravivo.integration.data.odata

import com.dravivo.integration.model.rest.ModelODataRemoteEntitySource
import com.dravivo.model.domainmodels.ModelEntity

/** The external entities of the domain model, by the consumed service document they come from. */
trait RemoteEntities {
  def findEntities(sourceDocument: String): Vector[(ModelEntity, ModelODataRemoteEntitySource)]

  def findNavigationProperties(entityQName: String): Vector[ODataNavigationProperty]
}

/** The navigation property of an association on one of its sides. */
class ODataNavigationProperty(val name: String,
                              val association: String,
                              val thisSideIsParent: Boolean,
                              val otherSide: ModelEntity,
                              val capabilities: DataMemberCapabilties)
