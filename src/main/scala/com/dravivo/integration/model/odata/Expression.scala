package com.dravivo.integration.model.odata

import cats.data.NonEmptyList
import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.datastorage.oqltree.types.DataTypes

/**
 * The syntax tree of an OData request: the resource path and its query options. The parsers of
 * data.uriparser build it, the validator checks it and the unparser turns it into XPath.
 */
trait Expression

/** What may follow an entity set name in parentheses: nothing, or a key. */
trait CollectionNavigation extends Expression

/** A key: one bare value, or a list of name=value pairs. */
trait KeyPredicate extends CollectionNavigation

/** A bare key value, e.g. (5) or ('A'). */
trait KeyPropertyValue extends KeyPredicate

case object EmptyExp extends CollectionNavigation

case object NullLiteral extends Expression {
  def apply(): NullLiteral = this
}

case class Filter(e: Expression) extends Expression {
  def exp: Expression = e
}

trait SelectItem extends Expression

case class Select(selectClause: Seq[SelectItem]) extends Expression {
  def items: Seq[SelectItem] = selectClause
}

case class NavigationPropertySelectItem(navigationProperty: Property, selectItem: Option[SelectItem]) extends SelectItem

case class OrderByList(items: Seq[OrderByItem]) extends Expression

case class OrderByItem(exp: NavigationExpression, isAscending: Boolean) extends Expression

case class Top(p: Long) extends Expression {
  def value: Long = p
}

case class Skip(p: Long) extends Expression {
  def value: Long = p
}

case class InlineCount(allPages: Boolean) extends Expression {
  def value: Boolean = allPages
}

case class Expand(items: Seq[Expand.Item]) extends Expression {
  /** The items as the consumed side reads them: one property path each. */
  def expandItems: Seq[ExpandItem] = items.map(item => ExpandItem(item.path.propertyPath))
}

object Expand {
  /** An option nested in an OData 4 expand item: $select or $expand. */
  sealed trait ItemOption

  case class NestedSelect(select: Select) extends ItemOption

  case class NestedExpand(expand: Expand) extends ItemOption

  case class Path(propertyPath: Seq[Property])

  case class Item(path: Path, options: List[ItemOption] = Nil)
}

/** The consumed side builds an Expand from property paths. */
object ExpandList {
  def apply(expandItems: Seq[ExpandItem]): Expand = Expand(expandItems.map(item => Expand.Item(Expand.Path(item.propertyPath))))
}

case class QueryOperations(select: Option[Select] = None,
                           filter: Option[Filter] = None,
                           orderBy: Option[OrderByList] = None,
                           expand: Option[Expand] = None,
                           top: Option[Top] = None,
                           skip: Option[Skip] = None,
                           inlineCount: Option[InlineCount] = None)

/** A GET of entities: the path from the entity set, whether only the count is asked, and the options. */
case class ODataQueryPath(service: PublishedODataService,
                          resourcePath: NonEmptyList[ResourcePathStep],
                          count: Boolean,
                          queryOperatorDef: QueryOperations)

/** A query of a consumed OData service on one entity type: whether only the count is asked, and the options. */
case class ODataQuery(entityType: ModelEntityType, count: Boolean, operations: QueryOperations)

/** One step of a resource path: an entity set or navigation property, with its key if any. */
case class ResourcePathStep(name: String, collectionNavigation: Expression)

case class KeyValuePair(name: String, value: Expression)

case class KeyValueList(values: NonEmptyList[KeyValuePair]) extends KeyPredicate

/** A member path in an expression: a property, a navigation, or an any() over a navigation. */
trait NavigationExpression extends Expression

case class Property(value: String, aliasOrName: Option[String] = None) extends NavigationExpression with SelectItem

case class NavigationProperty(value: String, navigation: NavigationExpression) extends NavigationExpression

case class NavigationExpressionContainer(step: Expression) extends NavigationExpression

case class LambdaVariable(name: String) extends Expression

case class Any(variableName: LambdaVariable, expression: Expression) extends NavigationExpression

/** An any() over an association: the association, then the lambda over its variable. */
case class AnyQualified(variable: LambdaVariable, association: String, body: Expression) extends NavigationExpression

case class UnaryExp(op: UnaryOperations.UnaryOperation, exp: Expression) extends Expression {
  def withExpression(e: Expression): UnaryExp = copy(exp = e)
}

case class BinaryExp(operation: BinaryOperations.BinaryOperation, left: Expression, right: Expression) extends Expression {
  def op: BinaryOperations.BinaryOperation = operation

  def withLeft(e: Expression): BinaryExp = copy(left = e)

  def withRight(e: Expression): BinaryExp = copy(right = e)
}

case class Number(value: String, dataType: DataTypes.DataType) extends KeyPropertyValue

/** The value is kept as written in the URI, with a quote doubled; unescapedValue has it single. */
case class StringLiteral(value: String) extends KeyPropertyValue {
  def unescapedValue: String = value
}

case class EnumNameLiteral(enumType: String, enumName: String) extends Expression

case class BooleanLiteral(value: Boolean) extends Expression

case class DateTime(value: String) extends Expression

case class GuidLiteral(value: String) extends Expression
