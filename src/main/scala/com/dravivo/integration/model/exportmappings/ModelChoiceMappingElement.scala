/*
 * A choice node of an export mapping: storage fills its entity source and its list of object
 * mapping children through the ModelProperty names. Occurrence limits and the container come from
 * ModelMappingElement.
 */
package com.dravivo.integration.model.exportmappings

import java.util.{ArrayList, Collections, List, UUID}

import com.dravivo.modelstorage.{ModelElement, ModelProperty}

class ModelChoiceMappingElement(id: UUID, container: ModelElement) extends ModelMappingElement(id, container) with IModelMappingElementContainerElement {
  def this(container: ModelElement) = this(null, container)

  @ModelProperty(name = "EntitySource")
  protected var entitySource: ModelEntitySource = _

  @ModelProperty(name = "Children", elementType = classOf[ModelObjectMappingElement])
  protected var children: List[ModelObjectMappingElement] = new ArrayList[ModelObjectMappingElement]

  override def getEntitySource(): ModelEntitySource = entitySource

  /**
   * Wraps the list as a read-only view, so callers cannot add or remove children, but later
   * changes to the backing list still show through.
   */
  def getChildren: List[ModelObjectMappingElement] = Collections.unmodifiableList(children)
}
