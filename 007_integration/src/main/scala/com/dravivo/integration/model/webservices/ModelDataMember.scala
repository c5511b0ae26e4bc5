package com.dravivo.integration.model.webservices

import com.dravivo.modelstorage.ModelElement

/**
 * Attributes and associations both extend this, so member lists can mix both kinds.
 */
trait ModelDataMember extends ModelElement {
  def getElementName: String
  def getIsOptional: Boolean
  def getIsNillable: Boolean

  /** Part of the key of a published OData entity set. */
  def isKey: Boolean

  /** May a published OData change set it. */
  def isWritable: Boolean
}
