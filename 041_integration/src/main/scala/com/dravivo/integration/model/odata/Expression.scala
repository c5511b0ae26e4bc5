package com.dravivo.integration.model.odata

import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.datastorage.oqltree.types.DataTypes

/**
 * A node of an OData query: an expression of $filter or $orderby, or a query option.
 */
trait Expression

/** An operator of a unary or binary expression. */
trait Operation

object BinaryOperations {
  sealed abstract class BinaryOperation(val asString: String) extends Operation
  case object And extends BinaryOperation("and")
  case object Or extends BinaryOperation("or")
  case object Equal extends BinaryOperation("eq")
  case object NotEqual extends BinaryOperation("ne")
  case object Less extends BinaryOperation("lt")
  case object LessOrEqual extends BinaryOperation("le")
  case object Greater extends BinaryOperation("gt")
  case object GreaterOrEqual extends BinaryOperation("ge")
  case object Plus extends BinaryOperation("add")
  case object Minus extends BinaryOperation("sub")
  case object Multiply extends BinaryOperation("mul")
  case object Division extends BinaryOperation("div")
  case object Mod extends BinaryOperation("mod")
  case object Substring extends BinaryOperation("substringof")
  case object StartsWith extends BinaryOperation("startswith")
  case object EndsWith extends BinaryOperation("endswith")
}

object UnaryOperations {
  sealed abstract class UnaryOperation(val asString: String) extends Operation
  case object Not extends UnaryOperation("not")
  case object Year extends UnaryOperation("year")
  case object Month extends UnaryOperation("month")
  case object Day extends UnaryOperation("day")
  case object Hour extends UnaryOperation("hour")
  case object Minute extends UnaryOperation("minute")
  case object Second extends UnaryOperation("second")
  case object Length extends UnaryOperation("length")
}

object OperationToString {
  implicit class RichOperation(val op: Operation) extends AnyVal {
    def asString: String = op match {
      case b: BinaryOperations.BinaryOperation => b.asString
      case u: UnaryOperations.UnaryOperation => u.asString
    }
  }
}

case class BinaryExp(operation: BinaryOperations.BinaryOperation, left: Expression, right: Expression) extends Expression {
  def op: BinaryOperations.BinaryOperation = operation
  def withLeft(e: Expression): BinaryExp = copy(left = e)
  def withRight(e: Expression): BinaryExp = copy(right = e)
}

case class UnaryExp(op: UnaryOperations.UnaryOperation, exp: Expression) extends Expression {
  def withExpression(e: Expression): UnaryExp = copy(exp = e)
}

case class StringLiteral(value: String) extends Expression {
  def unescapedValue: String = value
}
case class GuidLiteral(value: String) extends Expression
case object NullLiteral extends Expression {
  def apply(): NullLiteral = this
}
case class BooleanLiteral(value: Boolean) extends Expression
case class EnumNameLiteral(typeName: String, name: String) extends Expression
case class Number(value: String, dataType: DataTypes.DataType) extends Expression
case class DateTime(value: String) extends Expression
case object EmptyExp extends Expression

/** A property, or a path over navigation properties to one. */
trait NavigationExpression extends Expression
trait SelectItem

case class NavigationProperty(name: String, next: Expression) extends NavigationExpression
case class Property(value: String, aliasOrName: Option[String] = None) extends NavigationExpression with SelectItem
case class NavigationExpressionContainer(exp: Expression) extends NavigationExpression
case class LambdaVariable(name: String)
case class Any(variable: LambdaVariable, path: Expression) extends NavigationExpression
case class AnyQualified(variable: LambdaVariable, association: String, body: Expression) extends NavigationExpression
case class NavigationPropertySelectItem(property: Property, next: Option[SelectItem]) extends SelectItem

case class Filter(exp: Expression) extends Expression
case class Select(items: Seq[SelectItem]) extends Expression
case class OrderByItem(exp: Expression, isAscending: Boolean)
case class OrderByList(items: List[OrderByItem]) extends Expression
case class ExpandList(expandItems: List[ExpandItem]) extends Expression
case class Top(value: Long) extends Expression
case class Skip(value: Long) extends Expression
case class InlineCount(allPages: Boolean) extends Expression

case class QueryOperations(select: Option[Select] = None,
                           filter: Option[Filter] = None,
                           orderBy: Option[OrderByList] = None,
                           expand: Option[ExpandList] = None,
                           top: Option[Top] = None,
                           skip: Option[Skip] = None,
                           inlineCount: Option[InlineCount] = None)

case class ODataQuery(entityType: ModelEntityType, count: Boolean, operations: QueryOperations)
