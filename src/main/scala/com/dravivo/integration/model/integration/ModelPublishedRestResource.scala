/*
 * Model contract for one published REST resource: its entity, path, response limit and returned
 * members, the latter shared with ModelPublishedResource.
 */
package com.dravivo.integration.model.integration

import com.dravivo.integration.model.webservices.{ModelDataMember, ModelPublishedResource}
import com.dravivo.modelstorage.ModelElement

trait ModelPublishedRestResource extends ModelElement with ModelPublishedResource {
  def getReturnMembers: java.util.List[ModelDataMember]
  def getEntity: String
  def getPath: String
  def getResponseLimit: Int
}
