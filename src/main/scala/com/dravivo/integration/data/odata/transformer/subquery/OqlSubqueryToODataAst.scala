/*
 * Rewrites an OData expression tree so that comparisons on join-aliased properties become
 * navigation expressions. The constructor turns the joins into SimpleJoins, then into join paths,
 * and builds a lookup keyed by alias. A traversal built on TailCalls replaces each matching
 * BinaryExp or UnaryExp, so deep trees do not overflow the stack.
 */
package com.dravivo.integration.data.odata.transformer.subquery

import com.dravivo.datastorage.query.plans.Join
import com.dravivo.integration.data.odata.transformer.subquery.TransformType.ComparisonTemplate
import com.dravivo.integration.model.odata
import com.dravivo.integration.model.odata.{BinaryExp, NavigationExpression, UnaryExp}

import scala.util.control.TailCalls

class OqlSubqueryToODataAst(joins: List[Join]) extends (odata.Expression => odata.Expression) {
  /**
   * Every non-empty suffix of each path is keyed by its first join's target, e.g. a path [a→b,
   * b→c] yields b and c. If two suffixes share a target, toMap keeps the later one.
   */
  private val mapping = {
    val simplifiedJoins = joins.map(JoinToSimplifyJoinTransformer)
    val joinPaths = SimplifyJoinToJoinPaths(simplifiedJoins)
    joinPaths.view.flatMap {
      _.tails.flatMap {
        paths => paths.headOption.map(head => head.to -> new JoinPathsToExpression(paths))
      }
    }.toMap
  }

  /**
   * Calling .result runs the trampoline to completion.
   */
  override def apply(expression: odata.Expression): odata.Expression = transform(expression, mapping).result

  private def transform(expression: odata.Expression, from: Map[String, (ComparisonTemplate,odata.Property) => NavigationExpression]): TailCalls.TailRec[odata.Expression] = {
    expression match {
      // The whole comparison is replaced: its template and a Property rebuilt from the value alone
      // go to the matching path builder.
      case b@BinaryExp(_,p:odata.Property,_) if p.aliasOrName.exists(from.contains) =>
        TailCalls.done(from(p.aliasOrName.get)(b.withLeft,new odata.Property(p.value)))
      case b@BinaryExp(_,_,p:odata.Property) if p.aliasOrName.exists(from.contains) =>
        TailCalls.done(from(p.aliasOrName.get)(b.withRight,new odata.Property(p.value)))
      // No direct match, so both operands are rewritten in turn, left before right, and copied
      // into the node.
      case b:BinaryExp =>
        for {
          left <- transform(b.left,from)
          right <- transform(b.right,from)
        } yield {
          b.copy(left = left, right = right)
        }
      // A unary node whose operand is an aliased Property is replaced the same way, using
      // withExpression as the template.
      case u@UnaryExp(_,p:odata.Property) if p.aliasOrName.exists(from.contains) =>
        TailCalls.done(from(p.aliasOrName.get)(u.withExpression,new odata.Property(p.value)))
      case u:UnaryExp =>
        transform(u.exp,from).map(
          exp => u.copy(exp = exp)
        )
      // Other nodes, including a Property that is not inside a comparison, are returned unchanged.
      case other => TailCalls.done(other)
    }
  }
}
