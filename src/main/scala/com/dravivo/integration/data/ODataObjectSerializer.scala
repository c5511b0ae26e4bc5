/*
 * Declares the contract for turning a changed object into an optional JSON request body for a
 * consumed OData entity.
 */
package com.dravivo.integration.data

import com.dravivo.integration.data.odata.{ConsumedODataService, ODataEntity}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.apache.http.entity.StringEntity

trait ODataObjectSerializer {
  def requestBody(context: IContext,
                  service: ConsumedODataService,
                  oDataEntity: ODataEntity,
                  mxObject: IDravivoObject): Option[StringEntity]
}
