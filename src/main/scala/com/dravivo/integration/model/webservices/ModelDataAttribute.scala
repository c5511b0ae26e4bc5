package com.dravivo.integration.model.webservices

import com.dravivo.modelstorage.ModelElement

/**
 * This trait redeclares the ModelDataMember getters, so one implementation of each getter
 * satisfies both traits.
 */
trait ModelDataAttribute extends ModelElement with ModelDataMember {
  def getAttribute: String

  /** May a published OData query filter ($filter) or sort ($orderby) on it. */
  def filterable: Boolean

  def sortable: Boolean
  def getElementName: String
  def getIsOptional: Boolean
  def getIsNillable: Boolean
}
