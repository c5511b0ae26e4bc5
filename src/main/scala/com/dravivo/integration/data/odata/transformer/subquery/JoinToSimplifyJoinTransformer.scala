/*
 * Turns a resolved Join into a SimpleJoin: the target table's alias or name becomes `to`, and the
 * join's comparison supplies the source alias and a Cardinality. The Cardinality pairs the
 * association's RemoteModelAssociationType with the origin entity's name. Only comparisons with a
 * ResolvedAssociation on one side are accepted.
 */
package com.dravivo.integration.data.odata.transformer.subquery

import com.dravivo.datastorage.query.expressions.BinaryComparison
import com.dravivo.datastorage.query.plans.Join
import com.dravivo.datastorage.query.resolved.{ResolvedAssociation, ResolvedAttribute}
import com.dravivo.integration.data.odata.transformer.RemoteModelAssociationType

private[subquery] object JoinToSimplifyJoinTransformer extends (Join => SimpleJoin) {
  override def apply(join: Join):SimpleJoin = {
    // The target must be a ResolvedTable; any other plan fails the cast with a ClassCastException.
    val to = join.target.asInstanceOf[com.dravivo.datastorage.query.resolved.ResolvedTable].aliasOrName
    val (from, by) = joinToResolveAssociation(join)
    SimpleJoin(from, to, by)
  }

  private def joinToResolveAssociation(join: Join):(String, Association) = {
    // A missing condition, or one that is not a BinaryComparison, matches no case and raises a
    // MatchError.
    join.condition match {
      case Some(on: BinaryComparison) =>
        (on.left, on.right) match {
          // association on the right side, resolved from the origin of its own path
          case (_, association: ResolvedAssociation)
              // The source is taken from the association's own resolved path, so that path must be
              // non-null for this case to apply.
              if association.associationType.isInstanceOf[RemoteModelAssociationType] && association.resolvedPath != null =>
            val origin = association.resolvedPath.origin
            val from = origin.aliasOrName
            val associationType = association.associationType.asInstanceOf[RemoteModelAssociationType]
            from -> Cardinality(associationType, origin.entityType.name)
          // association on the left side, resolved from the attribute on the right side
          case (association: ResolvedAssociation, r: ResolvedAttribute)
              // Here the source comes from the right-hand attribute's path origin rather than from
              // the association.
              if association.associationType.isInstanceOf[RemoteModelAssociationType] =>
            val from = r.resolvedPath.origin.aliasOrName
            val associationType = association.associationType.asInstanceOf[RemoteModelAssociationType]
            from -> Cardinality(associationType, r.resolvedPath.origin.entityType.name)
          // This also covers an association whose type is not a RemoteModelAssociationType.
          case _ => throw new RuntimeException("Unexpected Join Comparison")
        }
    }
  }
}
