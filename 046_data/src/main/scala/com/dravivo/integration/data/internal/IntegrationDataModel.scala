package com.dravivo.integration.data.internal

import com.dravivo.integration.data.odata.ODataEntity
import com.dravivo.integration.model.internal.IntegrationModel

trait IntegrationDataModel extends IntegrationModel {
  /**
   * OData entity definitions, looked up by string key, on top of the general integration model.
   */
  def oDataEntities: Map[String, ODataEntity]
}
