/*
 * Abstract base for nodes of a mapping tree: the object and value mapping elements both extend it.
 * It holds a path, an occurrence string and a flag for repeated occurrence. It can also reach its
 * parent object element through the container.
 */
package com.dravivo.integration.model.importmappings

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

abstract class ModelMappingElement(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  @ModelProperty(name = "Path")
  protected var path: String = _

  /**
   * A Boolean initialised with an underscore starts as false, so an unset flag reads as occurring
   * at most once.
   */
  @ModelProperty(name = "OccursMoreThanOnce")
  protected var occursMoreThanOnce: Boolean = _

  @ModelProperty(name = "Occurrence")
  protected var occurrence: String = _

  def getPath: String = path

  def getOccursMoreThanOnce: Boolean = occursMoreThanOnce

  def getOccurrence: String = occurrence

  /**
   * Returns null both when the container is not a ModelObjectMappingElement and when the container
   * is null, so callers must check the result before using it.
   */
  def getContainerAsObjectMappingElement: ModelObjectMappingElement = getContainer match {
    case element: ModelObjectMappingElement => element
    case _ => null
  }
}
