package com.dravivo.integration.model.mappings

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

import scala.collection.JavaConversions._
import java.util._

/**
 * Implements ModelMappingMicroflowCallParameter; both strings stay null until set.
 */
class ModelMicroflowCallParameterMappingImpl(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) with ModelMappingMicroflowCallParameter {

  def this(container: ModelElement) = this(null, container)

  @ModelProperty(name = "Parameter")
  protected var parameter: String = _

  /**
   * Stays 0 unless a value is set.
   */
  @ModelProperty(name = "LevelOfParent")
  protected var levelOfParent: Int = _

  @ModelProperty(name = "ValueElementPath")
  protected var valueElementPath: String = _

  override def getParameter: String = parameter

  override def getLevelOfParent: Int = levelOfParent

  override def getValueElementPath: String = valueElementPath
}
