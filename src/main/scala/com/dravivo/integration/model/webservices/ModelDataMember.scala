package com.dravivo.integration.model.webservices

import com.dravivo.modelstorage.ModelElement

/**
 * Attributes and associations both extend this, so member lists can mix both kinds.
 */
trait ModelDataMember extends ModelElement {
  def getElementName: String
  def getIsOptional: Boolean
  def getIsNillable: Boolean

  /**
   * The name of the member's element in the published XML: its element name.
   */
  def getExposedName: String = getElementName

  /** Part of the key of a published OData entity set. */
  def isKey: Boolean

  /** May a published OData change set it. */
  def isWritable: Boolean
}
