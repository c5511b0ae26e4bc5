/*
 * Turns an OData filter expression tree into query text, picking literal and function syntax by
 * version: ODATA2 and ODATA3 share one form and ODATA4 has another. The public prettyPrint formats
 * literals itself and hands unary, binary and navigation nodes to private overloads, which recurse
 * back through it. Binary operands go through parens, which uses the companion's helpers to decide
 * when brackets can be dropped. Navigation printing passes an association scope down the recursion
 * so that a path prefix already in scope is not printed again. With any other version neither flag
 * is set, so version-dependent literals reach the last case and throw.
 */
package com.dravivo.integration.data.odata

import java.util.Locale

import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.integration.model.odata.OperationToString._
import com.dravivo.integration.model.odata._
import com.dravivo.integration.model.rest.ModelODataVersion
import com.dravivo.integration.model.rest.ModelODataVersion._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

class PrettyPrinter(oDataVersion: ModelODataVersion) {
  import PrettyPrinter._

  private val odata3 = oDataVersion == ODATA3 || oDataVersion == ODATA2
  private val odata4 = oDataVersion == ODATA4

  def prettyPrint(expr: Expression, associationScope: String = ""): String = expr match {
    case expr: UnaryExp             => prettyPrint(expr, associationScope)
    case expr: BinaryExp            => prettyPrint(expr, associationScope)
    case expr: NavigationExpression => prettyPrint(expr, associationScope)

    case EmptyExp       => ""
    case NullLiteral    => "null"
    case BooleanLiteral(value) => value.toString
    // Single quotes inside the value are doubled, so O'Neil prints as 'O''Neil'.
    case literal: StringLiteral => s"'${escapedQuote(literal.unescapedValue)}'"
    case EnumNameLiteral(typeName, name) => s"$typeName'$name'"
    case Number(value, DataTypes.Integer) => value
    // For the older versions a Long gets an L suffix, so 5 prints as 5L. Every other non-Integer
    // number type gets M instead, so 1.5 prints as 1.5M.
    case Number(value, DataTypes.Long) if odata3 => s"${value}L"
    case Number(value, DataTypes.Long) if odata4 => value
    case Number(value, _) if odata3 => s"${value}M"
    case Number(value, _) if odata4 => value
    case DateTime(value) if odata3 => s"datetime'$value'"
    case DateTime(value) if odata4 => value
    // Upper-casing with Locale.ROOT keeps the hex digits the same whatever the default locale's
    // casing rules are.
    case GuidLiteral(value) if odata3 => s"guid'${value.toUpperCase(Locale.ROOT)}'"
    case GuidLiteral(value) if odata4 => value.toUpperCase(Locale.ROOT)
    case _ => throw new DravivoRuntimeException(s"Unexpected expression in OData query $expr")
  }

  private def prettyPrint(expr: UnaryExp, associationScope: String): String = {
    val op = expr.op.asString
    val arg = prettyPrint(expr.exp, associationScope)
    s"$op($arg)"
  }

  private def prettyPrint(expr: BinaryExp, associationScope: String): String = {
    // An operand is left unwrapped when it is the same binary operator as its parent, so "a and b
    // and c" prints without inner parentheses; the right one only for and/or, as "a sub (b sub c)"
    // is not "a sub b sub c". Any other operand that is not primitive gets wrapped.
    val left = parens(expr.left, prettyPrint(_, associationScope), isBinary(_, expr.op))
    val right = parens(expr.right, prettyPrint(_, associationScope), e => isAssociative(expr.op) && isBinary(e, expr.op))
    val op = expr.op.asString

    expr.op match {
      // The older substringof takes its operands in the reverse order of contains, so right comes
      // first here.
      case BinaryOperations.Substring if odata3           => s"substringof($right,$left)"
      case BinaryOperations.Substring if odata4           => s"contains($left,$right)"
      case PrefixOperation(_)                             => s"$op($left,$right)"
      case _                                              => s"$left $op $right"
    }
  }

  /**
   * The expression is always printed first, and the result is bracketed unless omit accepts it or
   * it is primitive.
   */
  def parens(expr: Expression, print: Expression => String, omit: Expression => Boolean): String = {
    val s = print(expr)

    if (omit(expr) || isPrimitive(expr))
      s
    else
      s"($s)"
  }

  /**
   * No expression is exempt here, so only primitive operands stay unbracketed.
   */
  def parens(expr: Expression, print: Expression => String): String = parens(expr, print, _ => false)

  private def prettyPrint(expr: NavigationExpression, associationScope: String): String =
    expr match {
      // The association is printed as a path prefix. It becomes the scope for the rest only when a
      // container follows. With scope "", NavigationProperty("Orders", Property("Id")) prints as
      // Orders/Id.
      case NavigationProperty(association, subexpr) if association != associationScope =>
        val nextScope = subexpr match {
          case NavigationExpressionContainer(_) => association
          case _                                => associationScope
        }
        val nextExpr = prettyPrint(subexpr, nextScope)
        s"$association/$nextExpr"

      // The association is already the current scope, so its prefix is dropped and only the inner
      // expression prints.
      case NavigationProperty(association, subexpr) if association == associationScope =>
        prettyPrint(subexpr, association)

      case Property(property, _)   => property

      // an any() without a condition only checks that the association is not empty
      case Any(LambdaVariable(variable), NavigationProperty(association, NavigationExpressionContainer(EmptyExp))) =>
        s"$association/any($variable:$variable ne null)"

      // The association is already in scope, so only the lambda body "variable:condition" is
      // printed, without an any() wrapper.
      case AnyQualified(LambdaVariable(variable), `associationScope`, subexpr) =>
        s"$variable:${prettyPrint(subexpr, associationScope)}"

      case AnyQualified(LambdaVariable(variable), association, subexpr) =>
        s"$association/any($variable:${prettyPrint(subexpr, association)})"

      case NavigationExpressionContainer(subexpr) =>
        prettyPrint(subexpr, associationScope)
    }

}

object PrettyPrinter {

  private object PrefixOperation {
    def unapply(op: BinaryOperations.BinaryOperation) = op match {
      case BinaryOperations.Substring | BinaryOperations.StartsWith | BinaryOperations.EndsWith => Some(op)
      case _                                                                                    => None
    }
  }

  /**
   * Only and and or may stay unbracketed as right operands of the same operator.
   */
  private def isAssociative(op: Operation): Boolean = op == BinaryOperations.And || op == BinaryOperations.Or

  private def isBinary(expr: Expression, op: Operation): Boolean = expr match {
    case e: BinaryExp => op == e.op
    case _            => false
  }

  @annotation.tailrec
  private def isPrimitive(expr: Expression): Boolean = expr match {
    case _: UnaryExp | _: BinaryExp               => false
    case _: Any                                   => false
    case NavigationExpressionContainer(subexpr)   => isPrimitive(subexpr)
    case NavigationProperty(_, subexpr)           => isPrimitive(subexpr)
    case _                                        => true
  }

  /**
   * Uses the OData rule that a quote inside a string literal is written as two quotes.
   */
  private def escapedQuote(literal: String) = literal.replaceAll("'", "''")
}
