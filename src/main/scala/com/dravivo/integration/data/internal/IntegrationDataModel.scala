package com.dravivo.integration.data.internal

import com.dravivo.integration.data.odata.{ConsumedODataService, ODataEntity}
import com.dravivo.integration.model.internal.IntegrationModel

trait IntegrationDataModel extends IntegrationModel {
  /**
   * OData entity definitions, looked up by string key, on top of the general integration model.
   */
  def oDataEntities: Map[String, ODataEntity]

  /** The consumed OData services by qualified name, and by the external entities they serve. */
  def oDataServicesByName: Map[String, ConsumedODataService]
  def oDataServicesByEntityTypeName: Map[String, ConsumedODataService]
  def oDataEntitiesByEntityTypeName: Map[String, ODataEntity]
}
