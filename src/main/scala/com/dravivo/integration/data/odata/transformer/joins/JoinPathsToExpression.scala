/*
 * Builds an OData filter expression by walking a chain of joins and wrapping the given navigation
 * expression hop by hop, with each later join becoming the outer segment. To-many hops become
 * any-lambdas, and to-single hops become navigation properties. A cats State counter hands out the
 * lambda variable names. The comparison template is applied once, either at the first to-many hop
 * or after the final hop when no to-many hop comes first.
 */
package com.dravivo.integration.data.odata.transformer.joins

import cats.data.State
import com.dravivo.integration.data.odata.transformer.joins.TransformType.ComparisonTemplate
import com.dravivo.integration.model
import com.dravivo.integration.model.odata._

import scala.annotation.tailrec

private[joins] class JoinPathsToExpression(joins: Seq[SimpleJoin]) extends ((TransformType.ComparisonTemplate, NavigationExpression) => NavigationExpression ) {

  /**
   * The Int state is the next variable index, so lambdas built within one apply call get distinct
   * names.
   */
  private type VarCount[A] = State[Int, A]

  // Hands out fresh lambda variable names: var0, var1, ...
  private val nextVarName: VarCount[String] = for {
    nVar <- State.get[Int]
    _ <- State.modify[Int](_ + 1)
  } yield s"var$nVar"

  override def apply(expression: ComparisonTemplate, navigationExpression: model.odata.NavigationExpression): model.odata.NavigationExpression =
    // runA(0) restarts naming at var0 on every call and drops the final count.
    firstStep(joins, expression, navigationExpression).runA(0).value

  /**
   * Reads related.head, so an empty joins sequence throws here.
   */
  private def firstStep(related: Seq[SimpleJoin], expression: ComparisonTemplate, navigationExpression: NavigationExpression): VarCount[model.odata.NavigationExpression] =
    (related.head, navigationExpression) match {
      // An empty container with a to-many head yields an any-lambda with an empty body, named
      // after the association itself rather than by the counter.
      case (SimpleJoin(_, _, RefToMany(toMany)), NavigationExpressionContainer(EmptyExp)) =>
          val anyExpression = AnyQualified(LambdaVariable(toMany), toMany, EmptyExp)
          buildPath(related.tail, anyExpression)(None)

      // An empty container with a to-single head returns only a not-null test on that property;
      // the template is not used.
      case (SimpleJoin(_, _, RefToSingle(toSingle)), NavigationExpressionContainer(EmptyExp)) =>
          State.pure(NavigationExpressionContainer(BinaryExp(BinaryOperations.NotEqual, Property(toSingle), NullLiteral)))

      case (SimpleJoin(_, _, RefToSingle(toSingle)), _) =>
        // The template is held back and applied after the last hop.
        buildPath(related.tail, NavigationProperty(toSingle, navigationExpression))(Some(expression))

      case (SimpleJoin(_, _, RefToMany(toMany)), _) =>
        // Draws a fresh variable, applies the template inside the lambda, then continues without
        // it, so the template is used only once.
        for {
          currentVar <- nextVarName
          anyExpression = AnyQualified(LambdaVariable(currentVar), toMany, expression(NavigationProperty(currentVar, navigationExpression)))
          path <- buildPath(related.tail, anyExpression)(None)
        } yield path
    }

  /**
   * Draws a fresh variable, points lastPart at it and applies any pending template inside the any
   * body.
   */
  private def composeAnyWithExpression(expressionWithoutProperty: Option[ComparisonTemplate], lastPart: model.odata.NavigationExpression, association: String): VarCount[model.odata.NavigationExpression] = {
    for {
      currentVariableName <- nextVarName
      navigationWithPredicate = expressionWithoutProperty match {
        case Some(f) => NavigationExpressionContainer(f(NavigationProperty(currentVariableName, lastPart)))
        case None => NavigationProperty(currentVariableName, lastPart)
      }
    } yield AnyQualified(LambdaVariable(currentVariableName), association, navigationWithPredicate)
  }

  /**
   * Example with template f, navigation n and remaining single "b" after single "a": the result is
   * the container of f(NavigationProperty("b", NavigationProperty("a", n))).
   */
  @tailrec private def buildPath(related: Seq[SimpleJoin], lastPart: NavigationExpression)(expressionWithoutProperty: Option[ComparisonTemplate]): VarCount[model.odata.NavigationExpression] = {
    related match {
      case Vector(SimpleJoin(_, _, RefToMany(toManyVia))) =>
        composeAnyWithExpression(expressionWithoutProperty, lastPart, toManyVia)

      case Vector(SimpleJoin(_, _, RefToSingle(toSingle))) =>
        State.pure(expressionWithoutProperty match {
          case Some(f) => NavigationExpressionContainer(f(NavigationProperty(toSingle, lastPart)))
          case None => NavigationProperty(toSingle, lastPart)
        })

      case SimpleJoin(_, _, RefToMany(toManyVia)) +: xs =>
        // After a to-many hop the template has been consumed, so None is passed on.
        buildPathR(xs, composeAnyWithExpression(expressionWithoutProperty, lastPart, toManyVia))(None)

      case SimpleJoin(_, _, RefToSingle(toSingle)) +: xs =>
        buildPath(xs, NavigationProperty(toSingle, lastPart))(expressionWithoutProperty)

      // Reached on an empty remainder; any pending template is applied to the accumulated path.
      case _ =>
        expressionWithoutProperty match {
          case Some(f) => State.pure(NavigationExpressionContainer(f(lastPart)))
          case None => State.pure(lastPart)
        }
    }
  }

  private def buildPathR(related: Seq[SimpleJoin], sAcc: VarCount[model.odata.NavigationExpression])(expressionWithoutProperty: Option[ComparisonTemplate]): VarCount[model.odata.NavigationExpression] = {
    // flatMap keeps the counter threaded, so later hops continue the var numbering.
    sAcc.flatMap(x => buildPath(related, x)(expressionWithoutProperty))
  }
}
