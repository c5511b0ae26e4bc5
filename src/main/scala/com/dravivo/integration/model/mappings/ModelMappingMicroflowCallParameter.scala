/*
 * Parameter mapping element whose Scala-style accessors delegate to the matching Java-style
 * getters.
 */
package com.dravivo.integration.model.mappings

import com.dravivo.modelstorage.ModelElement

trait ModelMappingMicroflowCallParameter extends ModelElement {

  def getParameter: String

  def getLevelOfParent: Int

  def getValueElementPath: String

  def parameter: String = getParameter

  def levelOfParent: Int = getLevelOfParent
}
