/*
 * Inner node of the mapping tree: its children may be object or value mapping elements. It names
 * an entity and an association. It holds an optional custom handler call and two handling settings
 * typed as enums. Its children can reach it again through getContainerAsObjectMappingElement when
 * it is their container.
 */
package com.dravivo.integration.model.importmappings

import java.util
import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelProperty}

class ModelObjectMappingElement(id: UUID, container: ModelElement) extends ModelMappingElement(id, container) {
  def this(container: ModelElement) = this(null, container)

  @ModelProperty(name = "Children", elementType = classOf[ModelMappingElement])
  protected var children: util.List[ModelMappingElement] = new util.ArrayList[ModelMappingElement]()

  @ModelProperty(name = "CustomHandlerCall")
  protected var customHandlerCall: ModelMicroflowCall = _

  @ModelProperty(name = "Entity")
  protected var entity: String = _

  @ModelProperty(name = "Association")
  protected var association: String = _

  @ModelProperty(name = "ObjectHandling")
  protected var objectHandling: ModelObjectHandlingEnum = _

  @ModelProperty(name = "ObjectHandlingBackup")
  protected var objectHandlingBackup: ModelObjectHandlingBackupEnum = _

  /**
   * Gives a read-only view, so structural edits to the tree cannot go through this getter.
   */
  def getChildren: util.List[ModelMappingElement] = util.Collections.unmodifiableList(children)

  def getCustomHandlerCall: ModelMicroflowCall = customHandlerCall

  def getEntity: String = entity

  def getAssociation: String = association

  def getObjectHandling: ModelObjectHandlingEnum = objectHandling

  def getObjectHandlingBackup: ModelObjectHandlingBackupEnum = objectHandlingBackup
}
