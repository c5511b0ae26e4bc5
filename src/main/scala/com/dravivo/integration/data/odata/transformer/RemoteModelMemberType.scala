/*
 * Wraps a model member so that it keeps the member's id and parent but reports a new name, and
 * carries a given data type.
 */
package com.dravivo.integration.data.odata.transformer

import java.util.UUID

import com.dravivo.datastorage.model.{MemberDataType, Model}
import com.dravivo.datastorage.model.Model.ModelEntityType

case class RemoteModelMemberType(model: Model.ModelMemberType, newName: String, dataType: MemberDataType) extends Model.ModelMemberType {

  override def id: UUID = model.id

  override def name: String = newName

  override def parent: ModelEntityType = model.parent

}
