/*
 * Builds one LocalToRemoteMapping for each OData entity of the integration model, keyed by the
 * entity's name. An entity whose key is a single Long part gets an EntityIdentifierMap that uses
 * the store and a feed lookup on its service. Every other key shape gets an
 * InMemoryLocalToRemoteMapping.
 */
package com.dravivo.integration.data.odata

import com.dravivo.basis.util.DataType
import com.dravivo.core.internal.ICore
import com.dravivo.integration.data.internal._
import com.dravivo.integration.data.odata.transformer.{EntityIdentifierMap, RemoteKeyStore}
import com.dravivo.systemwideinterfaces.core.IDataType

object LocalToRemoteMappingFromEntityType {
  def apply(integrationData: InternalIntegrationData, store: RemoteKeyStore, serviceRepository: ODataServiceRepository): Map[String, LocalToRemoteMapping] = {
    integrationData.model.oDataEntities.map {
      case (key: String, value: ODataEntity) =>
        key -> consumedODataServiceToLocalToRemoteMapping(value, integrationData.core, store, serviceRepository)
    }
  }

  private def consumedODataServiceToLocalToRemoteMapping(consumedODataEntity: ODataEntity, core: ICore, store: RemoteKeyStore, serviceRepository: ODataServiceRepository): LocalToRemoteMapping = {
    consumedODataEntity.key.parts.toSeq match {
      // A single Long key part can be mapped directly onto entity identifiers
      case Seq((_, DataTypeHelper(IDataType.DataTypeEnum.Long))) =>
        // The placeholder leaves retrieveFeed's first argument open and fixes the entity's service
        // as the second.
        new EntityIdentifierMap(core, serviceRepository.retrieveFeed(_, consumedODataEntity.service.value), consumedODataEntity.key, store)
      case keys => new InMemoryLocalToRemoteMapping(keys, core.getMetaObject(consumedODataEntity.entity))
    }
  }
}

object DataTypeHelper {
  /**
   * This always matches, so the case above depends only on the returned type.
   */
  def unapply(arg: DataType): Option[IDataType.DataTypeEnum] = Some(arg.getType)
}
