/*
 * Builds a nested navigation expression that applies a comparison to a property reached through an
 * ordered chain of joins, wrapping each to-many join in an Any lambda with its own variable. The
 * path grows inside out: the property sits innermost, and each later join wraps what has been
 * built so far. The comparison template is carried along as an Option and applied exactly once, at
 * the first to-many join or, if there is none, at the end of the chain. A State counter threads
 * through every step so that each lambda variable gets a distinct name.
 */
package com.dravivo.integration.data.odata.transformer.subquery

import cats.data.State
import cats.implicits._
import com.dravivo.integration.model.odata._

/**
  * Converts a filter and an ordered set of joins to a specific expression needed to express attribute of the last type
  * using $Any=>filters over the specified joins.
  */
private[subquery] class JoinPathsToExpression(joins: Seq[SimpleJoin])
  extends ((TransformType.ComparisonTemplate, Property) => NavigationExpression) {

  import TransformType.ComparisonTemplate

  /**
   * The state is the number of lambda variables handed out so far.
   */
  private type VarCount[A] = State[Int, A]

  /**
   * Returns the current count as the name and then increments it, so the first call yields var0,
   * the next var1, and so on.
   */
  private val nextVarName: VarCount[String] = for {
    nVar <- State.get[Int]
    _ <- State.modify[Int](_ + 1)
  } yield s"var$nVar"

  /**
   * The counter starts at 0 on every call, so names restart at var0 for each expression. The joins
   * must be non-empty, because firstStep takes their head.
   */
  override def apply(expression: ComparisonTemplate, property: Property): NavigationExpression = firstStep(joins)(expression, property).runA(0).value

  /**
   * For the chain [RefToSingle a, RefToMany b] with property p, the result is AnyQualified(var0,
   * b, container(expr(NavigationProperty(var0, NavigationProperty(a, p))))).
   */
  private def firstStep(related: Seq[SimpleJoin])
               (expression: ComparisonTemplate, property: Property): VarCount[NavigationExpression] = related.head match {
    case SimpleJoin(_, _, RefToSingle(name)) => buildPath(related.tail, NavigationProperty(name, property))(Some(expression))
    case SimpleJoin(_, _, RefToMany(name)) => for {
      currentVar <- nextVarName
      anyExpression = AnyQualified(
        LambdaVariable(currentVar),
        name,
        expression(NavigationProperty(currentVar, property)))
      path <- buildPath(related.tail, anyExpression)(None)
    } yield path
  }

  /**
   * Allocates a fresh variable and, if the comparison is still pending, applies it to the
   * navigation from that variable.
   */
  private def composeAnyWithExpression(expressionWithoutProperty: Option[ComparisonTemplate], lastPart: NavigationExpression, association: String): VarCount[NavigationExpression] = for {
      currentVariableName <- nextVarName
      navigationWithPredicate = expressionWithoutProperty match {
        case Some(expression) => NavigationExpressionContainer(expression(NavigationProperty(currentVariableName, lastPart)))
        case None => NavigationProperty(currentVariableName, lastPart)
      }
    } yield AnyQualified(
    LambdaVariable(currentVariableName),
    association,
    navigationWithPredicate)

  /**
   * When the comparison is Some, it has not yet been applied. Single-element Vectors are matched
   * first, but other sequences fall through to the +: cases and reach the same result.
   */
  @scala.annotation.tailrec
  private def buildPath(related: Seq[SimpleJoin], lastPart: NavigationExpression)(expressionWithoutProperty: Option[ComparisonTemplate]): VarCount[NavigationExpression] = related match {
    case Vector(SimpleJoin(_, _, RefToMany(name))) => composeAnyWithExpression(expressionWithoutProperty, lastPart, name)
    case Vector(SimpleJoin(_, _, RefToSingle(name))) => State.pure(expressionWithoutProperty match {
      case Some(expression) => NavigationExpressionContainer(expression(NavigationProperty(name, lastPart)))
      case None => NavigationProperty(name, lastPart)
    })
    // A to-many join consumes the pending comparison, so the rest of the chain continues with
    // None.
    case SimpleJoin(_, _, RefToMany(name)) +: xs =>
      val tillNow = composeAnyWithExpression(expressionWithoutProperty, lastPart, name)
      buildPathR(xs, tillNow)(None)
    case SimpleJoin(_, _, RefToSingle(name)) +: xs =>
      val tillNow = NavigationProperty(name, lastPart)
      buildPath(xs, tillNow)(expressionWithoutProperty)
    // The chain is exhausted, so any comparison that is still pending is applied to the whole
    // path.
    case _ => expressionWithoutProperty match {
      case Some(expression) => State.pure(NavigationExpressionContainer(expression(lastPart)))
      case None => State.pure(lastPart)
    }
  }

  /**
   * flatMap makes the recursion run after the accumulated step has drawn its variable, which keeps
   * variable numbering in join order.
   */
  private def buildPathR(related: Seq[SimpleJoin], sAcc: VarCount[NavigationExpression])(expressionWithoutProperty: Option[ComparisonTemplate]): VarCount[NavigationExpression] = sAcc
    .flatMap(x => buildPath(related, x)(expressionWithoutProperty))
}
