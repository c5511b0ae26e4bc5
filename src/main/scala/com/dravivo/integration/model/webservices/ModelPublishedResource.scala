/*
 * Returned members common to published operations and REST resources.
 */
package com.dravivo.integration.model.webservices

import com.dravivo.modelstorage.ModelElement

trait ModelPublishedResource extends ModelElement {
  def getReturnMembers: java.util.List[ModelDataMember]
}
