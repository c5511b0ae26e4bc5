/*
 * Declares abstract accessors for a parameter's name, XML primitive type, three boolean flags and
 * three integer limits; implementations must supply all of them.
 */
package com.dravivo.integration.model.integration

import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType
import com.dravivo.modelstorage.ModelElement

trait ModelRequestParameterMapping extends ModelElement {
  def getParameterName: String
  def getXmlPrimitiveType: ModelXmlPrimitiveType
  def getNillable: Boolean
  def getIsOptional: Boolean
  def getIsXmlAttribute: Boolean
  /**
   * These limits are plain Ints rather than Options, so each implementation chooses its own value
   * for an unset limit.
   */
  def getMaxLength: Int
  def getFractionDigits: Int
  def getTotalDigits: Int
}
