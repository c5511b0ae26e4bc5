/*
 * Maps each published member's exposed name to the validation type used for incoming changes,
 * marking read-only members and leaving out attributes the context cannot read.
 */
package com.dravivo.integration.data.odata.change

import com.dravivo.basis.action.Context
import com.dravivo.integration.model.odata.ValidationDataType.ReadOnlyMember
import com.dravivo.integration.model.odata._

object DataTypesForDataEntity {
  def apply(context: Context, publishedODataEntity: DataEntity, supportsSettingKey: Boolean): Map[String, ValidationDataType] = {
    // Key members count as read-only unless the caller supports setting keys.
    def isReadOnly(member: DataMember) = !member.model.isWritable || (member.model.isKey && !supportsSettingKey)

    publishedODataEntity.members.flatMap(member => (member match {
      // This case is checked first, so a read-only attribute maps to ReadOnlyMember even without
      // read access.
      case _ if isReadOnly(member) => Some(ReadOnlyMember)
      case p: DataAttribute if p.hasReadAccess(context) => Some(p)
      case p: DataAssociation => Some(p)
      case _ => None
    }).map(member.exposedName -> _)).toMap
  }
}
