package com.dravivo.integration.model.mappings

import com.dravivo.integration.model.importmappings.{ModelObjectHandlingBackupEnum, ModelObjectHandlingEnum}
import com.dravivo.modelstorage.{ModelElement, ModelProperty}

import scala.collection.JavaConversions._
import java.util._

/**
 * Object mappings form a tree, since children may be any ModelMappingElement, including further
 * object mappings.
 */
abstract class ModelObjectMappingElementImpl(id: UUID, container: ModelElement) extends ModelMappingElementImpl(id, container) with ModelMappingElement with ModelObjectMappingElement with ModelMappingElementContainer {

  def this(container: ModelElement) = this(null, container)

  @ModelProperty(name = "CustomHandlerCall")
  protected var customHandlerCall: ModelMappingMicroflowCall = _

  /**
   * List is java.util.List from the wildcard import, not Scala's List. It starts empty, so a fresh
   * element has no children rather than null.
   */
  @ModelProperty(name = "Children", elementType = classOf[ModelMappingElement])
  protected var children: List[ModelMappingElement] = new ArrayList[ModelMappingElement]

  @ModelProperty(name = "Entity")
  protected var entity: String = _

  @ModelProperty(name = "Association")
  protected var association: String = _

  @ModelProperty(name = "ObjectHandling")
  protected var objectHandling: ModelObjectHandlingEnum = _

  @ModelProperty(name = "ObjectHandlingBackup")
  protected var objectHandlingBackup: ModelObjectHandlingBackupEnum = _

  override def getCustomHandlerCall: ModelMappingMicroflowCall = customHandlerCall

  /**
   * Callers get a read-only view, so changes must go through the backing field.
   */
  override def getChildren: List[ModelMappingElement] = Collections.unmodifiableList(children)

  override def getEntity: String = entity

  override def getAssociation: String = association

  override def getObjectHandling: ModelObjectHandlingEnum = objectHandling

  override def getObjectHandlingBackup: ModelObjectHandlingBackupEnum = objectHandlingBackup
}
