/*
 * Read-only contract for an OData service. It extends the REST service base with a target
 * namespace, a service feed and metadata strings, and redeclares resources and path unchanged.
 */
package com.dravivo.integration.model.integration

import com.dravivo.modelstorage.ModelElement

trait ModelPublishedOdataService extends ModelElement with ModelPublishedRestServiceBase {
  def getResources: java.util.List[ModelPublishedRestResource]

  def getTargetNamespace: String

  def getODataServiceFeed: String

  def getODataMetadata: String

  def getPath: String

}
