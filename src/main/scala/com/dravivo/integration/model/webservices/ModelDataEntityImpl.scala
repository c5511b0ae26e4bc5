/*
 * Stores a data entity's child members and object element name as model properties. It hands
 * children out read-only.
 */
package com.dravivo.integration.model.webservices

import java.util
import java.util.Collections
import java.util.UUID

import com.dravivo.integration.model.integration._
import com.dravivo.modelstorage.ModelElement
import com.dravivo.modelstorage.ModelProperty

class ModelDataEntityImpl(id: UUID, container: ModelElement) extends ModelDataMemberImpl(id, container) with ModelDataEntity {

  /**
   * Leaves the id null and passes only the container to the main constructor.
   */
  def this(container: ModelElement) {
    this(null, container)
  }

  @ModelProperty(name = "ChildMembers", elementType = classOf[ModelDataMember])
  protected var childMembers: util.List[ModelDataMember] = new util.ArrayList[ModelDataMember]

  /**
   * Callers get a read-only view: adding or removing through it throws
   * UnsupportedOperationException. Changes made to childMembers still show through it.
   */
  override def getChildMembers: util.List[ModelDataMember] = {
    return Collections.unmodifiableList(childMembers)
  }

  @ModelProperty(name = "ObjectElementName")
  protected var objectElementName: String = null

  /**
   * Stays null until the ObjectElementName property is set.
   */
  override def getObjectElementName: String = {
    return objectElementName
  }

}
