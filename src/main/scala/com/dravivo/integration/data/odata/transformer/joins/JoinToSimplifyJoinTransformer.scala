/*
 * Converts a resolved Join into a SimpleJoin of source alias, target alias and association,
 * reading the association and its source table from the join's binary comparison condition.
 */
package com.dravivo.integration.data.odata.transformer.joins

import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved._
import com.dravivo.integration.data.odata.transformer.RemoteModelAssociationType

private[joins] object JoinToSimplifyJoinTransformer extends (Join => SimpleJoin) {
  override def apply(join: Join): SimpleJoin = {
    // A target that is not a ResolvedTable fails here with a ClassCastException.
    val to: String = join.target.asInstanceOf[ResolvedTable].aliasOrName
    val (from, by) = joinToResolveAssociation(join)
    SimpleJoin(
      from,
      to,
      by
    )
  }

  // The association is either on the right-hand side of the comparison, or on the left with an attribute on the right.
  private def joinToResolveAssociation(join: Join): (String, Association) = {
    // A missing condition, or one that is not a BinaryComparison, raises a MatchError rather than
    // the RuntimeException below.
    join.condition match {
      case Some(on: BinaryComparison) =>
        (on.left, on.right) match {
          // The source is the table that the association path starts from.
          case (_, ResolvedAssociation(association: RemoteModelAssociationType, ResolvedPath(origin, _))) =>
            val from: String = origin.aliasOrName
            from -> Cardinality(association, origin.entityType.name)

          case (ResolvedAssociation(association: RemoteModelAssociationType, _), attribute: ResolvedAttribute) =>
            val from: String = attribute.resolvedTable.aliasOrName
            from -> Cardinality(association, attribute.resolvedTable.entityType.name)

          // This also catches associations that are not typed as RemoteModelAssociationType.
          case _ =>
            throw new RuntimeException("Unexpected Join Comparison")
        }
    }
  }
}
