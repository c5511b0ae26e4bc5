/*
 * Stores one microflow parameter mapping in three ModelProperty fields, which the getters return
 * unchanged.
 */
package com.dravivo.integration.model.mappings

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

import java.util._

class ModelMicroflowCallParameterMappingImpl(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) with ModelMappingMicroflowCallParameter {

  /**
   * Passes a null id to the primary constructor.
   */
  def this(container: ModelElement) = this(null, container)

  @ModelProperty(name = "Parameter")
  protected var parameterName: String = _

  /**
   * Reads 0 until set, because the underscore initializer gives the JVM default; the two strings
   * read null until set.
   */
  @ModelProperty(name = "LevelOfParent")
  protected var parentLevel: Int = _

  @ModelProperty(name = "ValueElementPath")
  protected var valueElementPath: String = _

  override def getParameter: String = parameterName

  override def getLevelOfParent: Int = parentLevel

  override def getValueElementPath: String = valueElementPath
}
