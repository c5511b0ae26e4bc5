/*
 * Read-only contract shared by published REST services: the list of resources and the path.
 */
package com.dravivo.integration.model.integration

import com.dravivo.modelstorage.ModelElement

trait ModelPublishedRestServiceBase extends ModelElement {
  def getResources: java.util.List[ModelPublishedRestResource]

  def getPath: String

}
