/*
 * Rewrites query expressions so that attributes naming the local "ID" member use the remote
 * identifier name that idMapping gives for their entity type. Other expressions pass through
 * unchanged.
 */
package com.dravivo.integration.data.odata

import java.util.UUID

import com.dravivo.datastorage.handler.steps.Transformer
import com.dravivo.datastorage.model.MemberDataType
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.model.Model.{ModelEntityType, ModelMemberType}
import com.dravivo.datastorage.query.plans.QueryExpr
import com.dravivo.datastorage.query.resolved.ResolvedAttribute

case class LocalToRemoteIdentifierNameTransformer(idMapping : Model.ModelEntityType => String) extends Transformer {

  /**
   * Copies id, parent and data type from an existing member but takes a new name, so only the name
   * differs.
   */
  private class SimpleModelMemberType (val id: UUID, val name: String, val parent: ModelEntityType, val dataType: MemberDataType )  extends ModelMemberType

  private def simpleModelMemberType ( memberType : ModelMemberType, name : String ) : SimpleModelMemberType =
    new SimpleModelMemberType (memberType.id, name, memberType.parent, memberType.dataType)

  // Replaces references to the local "ID" attribute by the remote identifier name of the entity
  override def transform[A <: QueryExpr](a: A): A = {

    a transformAllExpressions {
      // Matching is exact and case-sensitive. For example, "ID" on an entity mapped to
      // "CustomerId" becomes "CustomerId", keeping the same table and relations.
      case resolvedAttribute: ResolvedAttribute if (resolvedAttribute.member.name == "ID") => {
        ResolvedAttribute(simpleModelMemberType(resolvedAttribute.member, idMapping(resolvedAttribute.resolvedTable.entityType)), resolvedAttribute.resolvedTable, resolvedAttribute.resolvedRelations)
      }
    }

  }

}
