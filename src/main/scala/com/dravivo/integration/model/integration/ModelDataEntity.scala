/*
 * Data-member contract that adds child members, element names, optional and nillable flags, and
 * key status taken from the inherited isKey.
 */
package com.dravivo.integration.model.integration

import java.util.List

import com.dravivo.integration.model.webservices.ModelDataMember
import com.dravivo.modelstorage.ModelElement

trait ModelDataEntity extends ModelElement with ModelDataMember {
  def getChildMembers: List[ModelDataMember]
  def getObjectElementName: String
  def getElementName: String
  def getIsOptional: Boolean
  def getIsNillable: Boolean

  /** The built ModelDataMember names it isKey. */
  def getIsKey: Boolean = isKey
}
