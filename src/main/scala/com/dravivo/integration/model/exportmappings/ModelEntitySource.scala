/*
 * Describes where a mapping level gets its objects: an entity name, an association name, a
 * microflow call that obtains the objects, and an if-object-not-found setting. Storage fills each
 * value by its ModelProperty name, and each is read back through a plain getter.
 */
package com.dravivo.integration.model.exportmappings

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

class ModelEntitySource(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  def this(container: ModelElement) = this(null, container)

  @ModelProperty(name = "ObtainObjectsMicroflowCall")
  protected var obtainObjectsMicroflowCall: ModelMicroflowCall = _

  @ModelProperty(name = "Entity")
  protected var entity: String = _

  @ModelProperty(name = "Association")
  protected var association: String = _

  @ModelProperty(name = "IfObjectNotFound")
  protected var ifObjectNotFound: ModelIfObjectNotFound = _

  def getObtainObjectsMicroflowCall: ModelMicroflowCall = obtainObjectsMicroflowCall

  def getEntity: String = entity

  def getAssociation: String = association

  def getIfObjectNotFound = ifObjectNotFound

}
