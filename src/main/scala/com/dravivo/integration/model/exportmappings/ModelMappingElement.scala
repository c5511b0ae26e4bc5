/*
 * Base for every export mapping node, holding the MinOccurs, MaxOccurs and Nillable values that
 * storage fills through ModelProperty. Unset values default to 0 and false.
 */
package com.dravivo.integration.model.exportmappings

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

abstract class ModelMappingElement(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  @ModelProperty(name = "MinOccurs")
  protected var minOccurs: Int = _

  @ModelProperty(name = "MaxOccurs")
  protected var maxOccurs: Int = _

  @ModelProperty(name = "Nillable")
  protected var nillable: Boolean = _

  def getMinOccurs: Int = minOccurs

  def getMaxOccurs: Int = maxOccurs

  def getNillable: Boolean = nillable

  /**
   * Returns the container only when it is an object mapping element, otherwise null; for example,
   * an object element listed under a choice element gets null, so callers must check.
   */
  def getContainerAsObjectMappingElement: ModelObjectMappingElement = {
    this.getContainer match {
      case element: ModelObjectMappingElement => element
      case _ => null
    }
  }

}
