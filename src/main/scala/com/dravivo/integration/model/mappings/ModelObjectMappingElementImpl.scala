/*
 * Object node of a mapping tree: it names an entity and an association, chooses how objects are
 * handled, may carry a microflow call, and holds ordered child mapping elements. The occurrence
 * and path fields come from ModelMappingElementImpl.
 */
package com.dravivo.integration.model.mappings

import com.dravivo.modelstorage.{ModelElement, ModelProperty}

import scala.jdk.CollectionConverters._
import java.util._

class ModelObjectMappingElementImpl(id: UUID, container: ModelElement) extends ModelMappingElementImpl(id, container) with ModelMappingElement with ModelObjectMappingElement with ModelMappingElementContainer {

  def this(container: ModelElement) = this(null, container)

  /**
   * Null until set, and getMappingMicroflowCall returns it as it is.
   */
  @ModelProperty(name = "MappingMicroflowCall")
  var mappingMicroflowCall: ModelMappingMicroflowCall = _

  /**
   * Starts empty, so a node whose children were never set yields an empty list from both getters.
   */
  @ModelProperty(name = "Children", elementType = classOf[ModelMappingElement])
  protected var childList: List[ModelMappingElement] = new ArrayList[ModelMappingElement]

  /**
   * Entity and Association start as empty strings rather than null.
   */
  @ModelProperty(name = "Entity")
  var entity: String = ""

  @ModelProperty(name = "Association")
  var association: String = ""

  @ModelProperty(name = "ObjectHandling")
  var objectHandling: ModelObjectHandlingEnum = ModelObjectHandlingEnum.CREATE

  @ModelProperty(name = "ObjectHandlingBackup")
  var objectHandlingBackup: ModelObjectHandlingBackupEnum = ModelObjectHandlingBackupEnum.CREATE

  override def getMappingMicroflowCall: ModelMappingMicroflowCall = mappingMicroflowCall

  /**
   * Read-only live view, whereas children returns a copied snapshot.
   */
  override def getChildren: List[ModelMappingElement] = Collections.unmodifiableList(childList)

  override def children: IndexedSeq[ModelMappingElement] = childList.asScala.toIndexedSeq

  override def getEntity: String = entity

  override def getAssociation: String = association

  override def getObjectHandling: ModelObjectHandlingEnum = objectHandling

  override def getObjectHandlingBackup: ModelObjectHandlingBackupEnum = objectHandlingBackup
}
