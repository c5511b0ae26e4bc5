/*
 * Rewrites an OData expression tree so that properties naming a join alias become navigation
 * expressions built from the chain of joins. The constructor turns the joins into join paths and
 * keys a builder by the target alias of every path suffix. Then apply walks the tree with
 * trampolined recursion and hands each matching property, wrapped in its parent node, to that
 * builder. A binary node whose transformed sides are both any-lambdas over the same variable and
 * property is merged into one any-lambda, whose body goes through apply again.
 */
package com.dravivo.integration.data.odata.transformer.joins

import com.dravivo.datastorage.query.plans.Join
import com.dravivo.integration.model.odata
import com.dravivo.integration.model.odata._

import scala.util.control.TailCalls._

class OqlJoinsTransformer(joins: List[Join]) extends (odata.Expression => odata.Expression) {

    // Maps the target alias of each join path suffix to the expression builder for that path
    private val mapping = {
        val simplifiedJoins = joins.map(JoinToSimplifyJoinTransformer)
        val joinPaths = SimplifyJoinToJoinPaths(simplifiedJoins)

        // Each suffix is keyed by its first join's target, so a path [a->b, b->c] yields b mapped
        // to a builder over both joins and c mapped to one over [b->c]; toMap keeps the last entry
        // for a repeated alias.
        joinPaths.view.flatMap(joinsOfPath => for {
            paths <- joinsOfPath.tails
            head <- paths.headOption
        } yield head.to -> new JoinPathsToExpression(paths)).toMap
    }

    /**
     * result runs the trampoline built by transform to completion.
     */
    override def apply(expression: odata.Expression): odata.Expression = transform(expression, mapping).result

    private def transform(expression: odata.Expression, from: Map[String, (TransformType.ComparisonTemplate, odata.NavigationExpression) => odata.NavigationExpression]): TailRec[odata.Expression] = {
        def isFromAlias(e: Expression) = e match {
            case p: Property => p.aliasOrName.exists(from.contains)
            case _ => false
        }
        // The get relies on isFromAlias having matched, so aliasOrName is defined; the builder
        // gets the parent-rebuilding wrap and a bare Property of the value.
        def applyAlias(p: Property, wrap: Expression => Expression) = {
            done(from(p.aliasOrName.get)(wrap, Property(p.value)))
        }

        expression match {
            // Direct operands are checked before recursing so the whole parent node is handed to
            // the builder rather than only the property.
            case exp : BinaryExp if isFromAlias(exp.left) => applyAlias(exp.left.asInstanceOf[Property], exp.withLeft)
            case exp : BinaryExp if isFromAlias(exp.right) => applyAlias(exp.right.asInstanceOf[Property], exp.withRight)
            case exp : UnaryExp if isFromAlias(exp.exp) => applyAlias(exp.exp.asInstanceOf[Property], exp.withExpression)

            // Sequencing through TailRec keeps deeply nested trees from exhausting the stack.
            case exp : BinaryExp => for {
                left <- transform(exp.left, from)
                right <- transform(exp.right, from)
            } yield combineIfNecessary(exp, left, right)

            case exp : UnaryExp => transform(exp.exp, from).map(e => exp.copy(exp = e))

            case p: Property if isFromAlias(p) => applyAlias(p, e => e)

            // With a single mapping, an empty container is handed to that mapping's builder with
            // an identity wrap.
            case exp: NavigationExpressionContainer if exp.exp == EmptyExp && from.size == 1 =>
                done(from.head._2(identity, exp))

            case _ => done(expression)
        }
    }

    // Merges two any-lambdas over the same variable and property into a single any-lambda
    private def combineIfNecessary(expr: BinaryExp, left: Expression, right: Expression): Expression = {
        (left, right) match {
            // Relatedness is judged on the original operands in expr, not the transformed ones, so
            // the property names come from before the rewrite.
            case (left: Any, right: Any) if areLeftAndRightRelated(left.variableName, right.variableName, expr) =>
                Some(Any(left.variableName, apply(BinaryExp(expr.op, left.expression, right.expression))))
            case (left: Any, right: UnaryExp) => right.exp match {
                case rexp: Any if areLeftAndRightRelated(left.variableName, rexp.variableName, expr) =>
                    Some(Any(left.variableName, apply(BinaryExp(expr.op, left.expression, UnaryExp(right.op, rexp.expression)))))
                case _ => None
            }
            case (left: UnaryExp, right: Any) => left.exp match {
                case lexp: Any if areLeftAndRightRelated(lexp.variableName, right.variableName, expr) =>
                    Some(Any(lexp.variableName, apply(BinaryExp(expr.op, UnaryExp(left.op, lexp.expression), right.expression))))
                case _ => None
            }
            case (left: UnaryExp, right: UnaryExp) => (left.exp, right.exp) match {
                case (lexp: Any, rexp: Any) if areLeftAndRightRelated(lexp.variableName, rexp.variableName, expr) =>
                    Some(Any(lexp.variableName, apply(BinaryExp(expr.op, UnaryExp(left.op, lexp.expression), UnaryExp(right.op, rexp.expression)))))
                case _ => None
            }
            case _ => None
        }
    }.getOrElse(expr.copy(left = left, right = right))

    /**
     * True only when both lambda variables are equal and the leftmost property of each operand of
     * a binary expression has the same aliasOrName; a missing property gives false.
     */
    private def areLeftAndRightRelated(leftVar: LambdaVariable, rightVar: LambdaVariable, expression: Expression): Boolean = {
        // Follows the left operand of binary nodes and the operand of unary nodes down to the
        // first Property.
        def extractProperty(expr: Expression): Option[Property] = expr match {
            case exp: BinaryExp => exp.left match {
                case p: Property => Some(p)
                case l: BinaryExp => extractProperty(l)
                case l: UnaryExp => extractProperty(l)
                case _ => None
            }
            case exp: UnaryExp => extractProperty(exp.exp)
            case _ => None
        }
        def areTheySameProperty(l: Expression, r: Expression) = for {
            lProp <- extractProperty(l)
            rProp <- extractProperty(r)
        } yield lProp.aliasOrName == rProp.aliasOrName

        leftVar == rightVar && (expression match {
            case exp: BinaryExp => areTheySameProperty(exp.left, exp.right).getOrElse(false)
            case _ => false
        })
    }
}
