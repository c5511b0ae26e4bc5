/*
 * Presents any model member type as an attribute type, forwarding id, parent and dataType while
 * replacing the name.
 */
package com.dravivo.integration.data.odata.transformer

import java.util.UUID

import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.model.Model.{ModelAttributeType, ModelEntityType}
import com.dravivo.datastorage.model.MemberDataType

case class RemoteModelAttributeType(model: Model.ModelMemberType, newName: String) extends ModelAttributeType {
  override def id: UUID = model.id

  /**
   * The wrapped member's name is never read here, although the id still matches it.
   */
  override def name: String = newName

  override def parent: ModelEntityType = model.parent

  override def dataType: MemberDataType = model.dataType
}
