/*
 * A published REST service in the model: its path, namespace, OData flag and metadata, and its
 * resources.
 */
package com.dravivo.integration.model.integration

import com.dravivo.modelstorage.ModelElement

trait ModelPublishedRestService extends ModelElement {
  def getResources: java.util.List[ModelPublishedRestResource]
  
  def getPath: String
  def getIsOData: Boolean
  def getTargetNamespace: String
  def getODataMetadata: String
}
