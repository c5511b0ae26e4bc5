/*
 * An object node of an export mapping: a named element with its own entity source and children of
 * any mapping element type. Value, object or choice nodes may therefore nest beneath it.
 */
package com.dravivo.integration.model.exportmappings

import java.util.{ArrayList, Collections, List, UUID}

import com.dravivo.modelstorage.{ModelElement, ModelProperty}

class ModelObjectMappingElement(id: UUID, container: ModelElement) extends ModelNamedMappingElement(id, container) with IModelMappingElementContainerElement {
  def this(container: ModelElement) = this(null, container)

  /**
   * Typed to the base class, so one list holds mixed node kinds.
   */
  @ModelProperty(name = "Children", elementType = classOf[ModelMappingElement])
  protected var children: List[ModelMappingElement] = new ArrayList[ModelMappingElement]

  @ModelProperty(name = "EntitySource")
  protected var entitySource: ModelEntitySource = _

  /**
   * A read-only view; callers cannot change the children through it.
   */
  def getChildren: List[ModelMappingElement] = Collections.unmodifiableList(this.children)

  override def getEntitySource(): ModelEntitySource = { entitySource }
}
