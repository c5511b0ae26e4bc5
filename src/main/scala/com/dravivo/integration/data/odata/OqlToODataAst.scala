/*
 * Translates a resolved OQL query definition into an OData query tree. apply first decides whether
 * the query is a bare id count, then queryOperations turns each OQL clause into the matching OData
 * option: select, filter, order by, expand, top, skip and inline count. Filter conditions pass
 * through mutually recursive extractors: ODataPredicate handles boolean structure, ODataExpr
 * handles attributes, literals and nested expressions, and ODataTypedExpr, ODataDatePart and
 * ODataArithmetic cover GUID attributes, date parts and arithmetic. Key properties and GUID
 * attribute types are looked up in the oDataEntities map by entity name or alias.
 */
package com.dravivo.integration.data.odata

import java.util.Date

import com.dravivo.basis.value.DateTimeValue
import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.datastorage.oqltree.expressions.{Expression => OqlExpression}
import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.query.expressions.{Add, Alias, And, BinaryArithmetic, BinaryComparison, Count, DatePart, DatePartType, Divide, EqualTo, GreaterThan, GreaterThanOrEqual, In, InSubquery, IsNotNull, IsNull, Length, LessThan, LessThanOrEqual, Like, Literal, Multiply, Not, Or, Predicate, Remainder, SubqueryExpr, Subtract, UnequalTo}
import com.dravivo.datastorage.query.plans.{Ascending, Descending, From, Limit, Offset, OrderBy, SortOrder, Where}
import com.dravivo.datastorage.query.resolved.{ResolvedAttribute, ResolvedPath}
import com.dravivo.integration.data.odata.querySchema.{SchemaAssociation, SchemaEntity, SchemaValueAttribute}
import com.dravivo.integration.data.odata.transformer.subquery.OqlSubqueryToODataAst
import com.dravivo.integration.model.odata.BinaryOperations.BinaryOperation
import com.dravivo.integration.model.odata.UnaryOperations.UnaryOperation
import com.dravivo.integration.model.odata.{BinaryExp, BinaryOperations, BooleanLiteral, DateTime, ExpandItem, ExpandList, Expression, FalseExpr, Filter, GuidLiteral, InlineCount, NavigationExpression, NavigationProperty, NavigationPropertySelectItem, NullLiteral, Number, ODataQuery, OrderByItem, OrderByList, Property, QueryOperations, Select, SelectItem, Skip, StringLiteral, Top, TrueExpr, UnaryExp, UnaryOperations}
import com.dravivo.integration.util.DravivoValueUtil._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

/**
 * oDataEntities maps an entity name or query alias to its OData metadata. It supplies the key
 * properties for select and the remote types used to detect GUID attributes.
 */
class OqlToODataAst(oDataEntities: Map[String, ODataEntity]) {

  /**
   * The query is flagged as a count only when its sole projection is an aliased Count over the
   * entity's id attribute with its boolean flag true. A Count over another attribute, or any
   * second projection, yields DoNotCount.
   */
  def apply(queryDef: QueryDef, schemaEntity: SchemaEntity, entityType: ModelEntityType): (CountQuery, ODataQuery) = {
    val countQuery = queryDef.query.projections match {
      case List(Alias(Count(attribute: ResolvedAttribute, true), alias)) if attribute.member.isIdAttribute =>
        new DoCount(alias)
      case _ => DoNotCount
    }
    val operations = queryOperations(queryDef, schemaEntity, countQuery)
    val oDataQuery = new ODataQuery(entityType, countQuery.doCount, operations)
    (countQuery, oDataQuery)
  }

  private def queryOperations(queryDef: QueryDef, schemaEntity: SchemaEntity, countQuery: CountQuery) = {
    val query = queryDef.query
    val filter = query.whereClause.map(where => ODataFilter(where, schemaEntity))
    val orderBy = query.orderByClause.map(orderBy => ODataOrderBy(orderBy, schemaEntity))
    // Only associations with a non-empty remote name are expanded, and each contributes the paths
    // built by nestedAssociations.
    val expandList = ExpandList(schemaEntity.associations.filter(_.remoteName.nonEmpty).flatMap(nestedAssociations))
    val expand = if (expandList.expandItems.nonEmpty) Some(expandList) else None
    // A limit or offset that is not an Int or Long literal leaves top or skip unset.
    val top = query.limitClause.flatMap(limit => ODataTop(limit))
    val skip = query.offsetClause.flatMap(offset => ODataSkip(offset))
    // $inlinecount=allpages is requested only when this is not a count query and the schema
    // defines a countQuery; otherwise inlineCount stays None.
    val skipInlineCount = countQuery.doCount || queryDef.schema.flatMap(_.countQuery).isEmpty
    val inlineCount = if (skipInlineCount) None else Some(InlineCount(allPages = true))
    // A count query needs no columns, so select is left out for it.
    val select = if (countQuery.doCount) None else ODataSelect(schemaEntity)
    QueryOperations(
      select = select,
      filter = filter,
      orderBy = orderBy,
      expand = expand,
      top = top,
      skip = skip,
      inlineCount = inlineCount
    )
  }

  /**
   * Builds one path per leaf association, each prefixed with this association's remote name. An
   * intermediate association also gets its own single-step path when its entity has attributes.
   * For example, A with attributes and a nested B that has no associations gives [A] and [A, B].
   * Without attributes, A gives only [A, B].
   */
  private def nestedAssociations(association: SchemaAssociation): List[ExpandItem] = {
    val property = Property(association.remoteName)
    val associations = association.schemaEntity.associations.filter(_.remoteName.nonEmpty)
    val attributes = association.schemaEntity.attributes
    if (associations.isEmpty) {
      List(ExpandItem(List(property)))
    } else {
      val expands = for {
        nextAssociation <- associations
        ExpandItem(propertyPath) <- nestedAssociations(nextAssociation)
      } yield ExpandItem(property +: propertyPath)
      if (attributes.nonEmpty) {
        ExpandItem(List(property)) :: expands
      } else {
        expands
      }
    }
  }

  /**
   * Returns the string when no % in it is bare, meaning every % is preceded by a backslash. It
   * returns None when a bare % remains, which rejects inner wildcards.
   */
  private def anyUnescapedPercentage(string: String): Option[String] = {
    someNotEscapedPercentage.findFirstMatchIn(string) match {
      case None => Some(string)
      case Some(_) => None
    }
  }
  // Matches a string that ends with a % which is not escaped by a backslash
  private val endsWithPercentage = "(.*[^\\\\])*((\\\\\\\\)*|[^\\\\])%$"
  /**
   * Used after the outer wildcards are stripped, to find a leftover bare %.
   */
  private val someNotEscapedPercentage = "(?<!\\\\)%".r

  /**
   * Matches a pattern with a % at both ends and yields the text between them. For example, "%abc%"
   * gives "abc", while "%a%b%" gives None because its inner % is bare.
   */
  object LikeSubstring {
    private val subStringOf = ("^%" + endsWithPercentage).r
    def unapply(s: String): Option[String] = s match {
      case subStringOf(a, b, c) => anyUnescapedPercentage(Option(a).getOrElse("") + Option(b).getOrElse(""))
      case _ => None
    }
  }
  /**
   * Matches a pattern ending in a bare % and yields the text before it, so "abc%" gives "abc".
   */
  object LikeStartsWith {
    private val startsWith = ("^" + endsWithPercentage).r
    def unapply(s: String): Option[String] = s match {
      case startsWith(a, c, d) => anyUnescapedPercentage(Option(a).getOrElse("") + Option(c).getOrElse(""))
      case _ => None
    }
  }
  /**
   * Matches a pattern that starts with % and yields the rest. For example, "%a\%" fails the two
   * extractors above because its trailing % is escaped, so it reaches this one and gives "a\%".
   */
  object LikeEndsWith {
    private val endsWith = "^%(.+)$".r
    def unapply(s: String): Option[String] = s match {
      case endsWith(value) => anyUnescapedPercentage(value)
      case _ => None
    }
  }

  /**
   * Only an Int or Long literal offset becomes a Skip; any computed offset yields None.
   */
  private object ODataSkip {
    def apply(offset: Offset): Option[Skip] = {
      offset.offsetExpr match {
        case Literal(skip: Long) => Some(Skip(skip))
        case Literal(skip: Int) => Some(Skip(skip))
        case _ => None
      }
    }
  }

  private object ODataTop {
    def apply(limit: Limit): Option[Top] = {
      limit.limitExpr match {
        case Literal(top: Long) => Some(Top(top))
        case Literal(top: Int) => Some(Top(top))
        case _ => None
      }
    }
  }

  private object ODataFilter {
    /**
     * A condition that ODataPredicate cannot convert has no matching case here and ends in a
     * MatchError.
     */
    def apply(where: Where, schemaEntity: SchemaEntity): Filter = {
      where.condition match {
        case ODataPredicate(predicate) => Filter(predicate)
      }
    }
  }

  private object ODataOrderBy {
    def apply(orderBy: OrderBy, schemaEntity: SchemaEntity): OrderByList = {
      OrderByList(getOrderByItems(orderBy.sortOrders, schemaEntity))
    }

    /**
     * Sort orders over anything other than a resolved attribute are dropped. Attributes reached
     * through associations become navigation paths.
     */
    private def getOrderByItems(elements: List[SortOrder], schemaEntity: SchemaEntity): List[OrderByItem] = {
      elements.flatMap {
        case SortOrder(attribute:ResolvedAttribute, Ascending) =>
          Some(OrderByItem(ODataNavigationExpression(attribute, schemaEntity), isAscending = true))
        case SortOrder(attribute:ResolvedAttribute, Descending) =>
          Some(OrderByItem(ODataNavigationExpression(attribute, schemaEntity), isAscending = false))
        case _ => None
      }
    }
  }

  private object ODataSelect {
    /**
     * Returns None when there are no keys, no value attributes and no nested items, so that no
     * empty Select is built.
     */
    def apply(schemaEntity: SchemaEntity): Option[Select] = {
      val selectedProperties = select(schemaEntity)
      if (selectedProperties.isEmpty) {
        None
      } else {
        Some(Select(selectedProperties))
      }
    }
    private def select(schemaEntity: SchemaEntity): Seq[SelectItem] = {
      // Key names come first, taken from the OData metadata for this entity name, so keys are
      // selected even when the schema omits them. An entity missing from oDataEntities contributes
      // no keys.
      val keyNames = oDataEntities.get(schemaEntity.entity.getName).toSeq.flatMap(_.key.parts.map(_.name))
      val selectNames = schemaEntity.attributes.collect {
        case schemaValueAttribute: SchemaValueAttribute =>
          schemaValueAttribute.remoteName
      }
      // distinct drops a key that is also a schema attribute. Each name is qualified by the entity
      // name.
      val properties = (keyNames ++ selectNames).distinct.map(name => Property(name, Some(schemaEntity.entity.getName)))
      // Recurses into each association of the schema entity. Every item selected there is wrapped
      // in a navigation item under that association's remote name.
      val nestedProperties = for {
        association <- schemaEntity.associations
        navigationProperty = Property(association.remoteName, Some(schemaEntity.entity.getName))
        selectItem <- select(association.schemaEntity)
      } yield NavigationPropertySelectItem(navigationProperty, Some(selectItem))
      properties ++ nestedProperties
    }
  }

  private object ODataNavigationExpression {
    def apply(path: ResolvedAttribute, schemaEntity: SchemaEntity): NavigationExpression = {
      // Starts from the member name and wraps it in one NavigationProperty per path step. For
      // example, steps [a, b] with member x give remote(a) / remote(b) / x.
      navigationExpression(path.resolvedPath.path, schemaEntity, Property(path.member.name))
    }
    private def navigationExpression(assoc: List[ResolvedPath.Step], schema: SchemaEntity, last: NavigationExpression): NavigationExpression = {
      if (assoc.isEmpty) {
        last
      } else {
        val current = assoc.head
        // Each step's association must exist in the current schema entity, or Option.get throws
        // NoSuchElementException. The walk then continues in that association's entity.
        val association = schema.association(current.association.name).get
        NavigationProperty(association.remoteName, navigationExpression(assoc.tail, association.schemaEntity, last))
      }
    }
  }

  private object ODataPredicate {
    /**
     * Returns None for predicates it cannot express, including an And whose operand list ends up
     * empty. Operands are translated through ODataExpr, which recurses back into this extractor.
     */
    def unapply(predicate: Predicate): Option[Expression] = {
      predicate match {
        case Not(ODataExpr(exp)) =>
          Some(UnaryExp(UnaryOperations.Not, exp))
        case And(ODataExpressions(operands)) =>
          if (operands.isEmpty) {
            None
          } else {
            // reduceRight nests to the right: operands a, b, c give a And (b And c).
            Some(operands.reduceRight((lhs, rhs) => BinaryExp(BinaryOperations.And, lhs, rhs)))
          }
        case Or(ODataExpressions(operands)) =>
          // An empty Or, as an IN over no identifiers becomes, holds for no object.
          if (operands.isEmpty) {
            Some(BooleanLiteral(false))
          } else {
            Some(operands.reduceRight((lhs, rhs) => BinaryExp(BinaryOperations.Or, lhs, rhs)))
          }
        // GUID attributes are tried first so that each list entry goes through toGuid. For
        // example, x IN ('a', 'b') becomes x Equal 'a' Or x Equal 'b', and an empty list becomes
        // false.
        case In(ODataTypedExpr(value, typedExpression), ODataExpressions(list)) =>
          Some(list.map(e => BinaryExp(BinaryOperations.Equal, value, typedExpression(e))).reduceRightOption[Expression]((lhs, rhs) => BinaryExp(BinaryOperations.Or, lhs, rhs)).getOrElse(BooleanLiteral(false)))
        case In(ODataExpr(value), ODataExpressions(list)) =>
          Some(list.map(e => BinaryExp(BinaryOperations.Equal, value, e)).reduceRightOption[Expression]((lhs, rhs) => BinaryExp(BinaryOperations.Or, lhs, rhs)).getOrElse(BooleanLiteral(false)))
        // The typed cases must come before the plain one. Otherwise a string compared with a GUID
        // attribute, on either side, would stay a StringLiteral instead of becoming a GuidLiteral.
        case OQLBinaryCompToODataAST(op, ODataTypedExpr(l, typedExpression), ODataExpr(r)) =>
          Some(BinaryExp(op, l, typedExpression(r)))
        case OQLBinaryCompToODataAST(op, ODataExpr(l), ODataTypedExpr(r, typedExpression)) =>
          Some(BinaryExp(op, typedExpression(l), r))
        case OQLBinaryCompToODataAST(op, ODataExpr(l), ODataExpr(r)) =>
          Some(BinaryExp(op, l, r))
        case Like(ODataExpr(l), ODataExpr(r)) =>
          Some(stringSearch(l, r))
        case IsNull(ODataExpr(exp)) =>
          Some(BinaryExp(BinaryOperations.Equal, exp, NullLiteral()))
        case IsNotNull(ODataExpr(exp)) =>
          Some(UnaryExp(UnaryOperations.Not, BinaryExp(BinaryOperations.Equal, exp, NullLiteral())))
        case InSubquery(ODataSubqueryExp(expr)) =>
          Some(expr)
        case _ =>
          None
      }
    }

    /**
     * The checks run in this order. A pattern with a bare % anywhere but its ends matches none of
     * them and raises an exception, as does a right side that is not a string literal.
     */
    def stringSearch(left: Expression, right: Expression): Expression = {
      right match {
        case StringLiteral(LikeSubstring(s)) => BinaryExp(BinaryOperations.Substring, left, StringLiteral(unescapedOQL(s)))
        case StringLiteral(LikeStartsWith(s)) => BinaryExp(BinaryOperations.StartsWith, left, StringLiteral(unescapedOQL(s)))
        case StringLiteral(LikeEndsWith(s)) => BinaryExp(BinaryOperations.EndsWith, left, StringLiteral(unescapedOQL(s)))
        case StringLiteral(_) => throw new DravivoRuntimeException(s"LIKE queries that have wildcards in the middle of the search string are not supported")
        case _ => throw new DravivoRuntimeException(s"LIKE queries that do not compare to a literal string are not supported")
      }
    }

    /**
     * Undoes OQL escapes after the wildcards are removed, so "a\%" becomes "a%" and "a\_" becomes
     * "a_".
     */
    private def unescapedOQL(s: String): String = s.replace("\\%", "%").replace("\\_", "_").replace("\\\\", "\\")
  }

  private object ODataSubqueryExp {
    /**
     * Converts only a subquery that has both a from clause and a where clause; a missing clause
     * yields None. The where condition is translated by ODataPredicate and then rewritten by
     * OqlSubqueryToODataAst using the from clause's joins.
     */
    def unapply(exp: SubqueryExpr): Option[Expression] = exp.select.fromClause.flatMap {
      case from: From =>
        val subqueryToODataAst = new OqlSubqueryToODataAst(from.joins)
        exp.select.whereClause.map {
          case Where(ODataPredicate(expr)) => subqueryToODataAst(expr)
        }
    }
  }

  private object ODataTypedExpr {

    /**
     * Matches only attributes whose OData metadata marks them as Guid. It returns the qualified
     * property together with the converter to apply to the other operand.
     */
    def unapply(expression: OqlExpression): Option[(Expression, Expression => Expression)] = {
      expression match {
        case attribute: ResolvedAttribute if isGuid(attribute) =>
          Some(Property(attribute.member.name, Some(attribute.resolvedPath.origin.aliasOrName)) -> (toGuid _))
        case _ =>
          None
      }
    }

    private def isGuid(attribute: ResolvedAttribute): Boolean = {
      val isGuidOption = for {
        // Metadata is looked up by the path origin's alias or name. An unknown entity or attribute
        // counts as not being a GUID.
        oDataEntity <- oDataEntities.get(attribute.resolvedPath.origin.aliasOrName)
        a <- oDataEntity.attributes.find(a => a.name == attribute.member.name)
      } yield a.remoteType == ODataAttribute.RemoteType.Guid
      isGuidOption.getOrElse(false)
    }

    /**
     * A string literal becomes a GuidLiteral of its unescaped value, and a null literal passes
     * through unchanged. Any other operand throws.
     */
    private def toGuid(expression: Expression): Expression = {
      expression match {
        case literal: StringLiteral => GuidLiteral(literal.unescapedValue)
        case literal: NullLiteral => literal
        case _ => throw new DravivoRuntimeException("Expected a GUID String, was, " + expression)
      }
    }

  }

  private object ODataExpr {
    // No default case: an unsupported expression fails with a MatchError
    def unapply(expression: OqlExpression): Option[Expression] = expression match {
      // Attributes become properties qualified by their path origin's alias or name.
      case attribute: ResolvedAttribute =>
        Some(Property(attribute.member.name, Some(attribute.resolvedPath.origin.aliasOrName)))
      case Literal(v) => v match {
        case s: String => Some(StringLiteral(s))
        case date: Date => Some(DateTime(DateTimeValue.of(date).mkString))
        case boolean: Boolean =>
          if (boolean) {
            Some(TrueExpr())
          }
          else {
            Some(FalseExpr())
          }
        // Any other literal becomes a Number carrying its text and the expression's data type, so
        // a literal 42 gives Number("42", dataType).
        case number => Some(Number(number.toString, expression.dataType))
      }
      // Predicates, date parts and arithmetic are tried in this order, so anything none of them
      // accepts reaches ODataArithmetic.
      case ODataPredicate(predicate) => Some(predicate)
      case ODataDatePart(datePart) => Some(datePart)
      case ODataArithmetic(exp) => Some(exp)
    }
  }

  private object ODataDatePart {
    def unapply(expression: OqlExpression): Option[Expression] = {
      expression match {
        // Quarter has no matching unary operation, so it is handled here before OQLDateToODataAst.
        // With truncating division, month 5 yields (5 - 1) / 3 + 1 = 2.
        case DatePart(DatePartType.Quarter, ODataExpr(exp)) =>
          // quarter is derived from the month: (month - 1) / 3 + 1
          Some(BinaryExp(
            BinaryOperations.Plus,
            BinaryExp(BinaryOperations.Division,
              BinaryExp(
                operation = BinaryOperations.Minus,
                left = UnaryExp(UnaryOperations.Month, exp),
                right = Number("1", DataTypes.Integer)
              ),
              Number("3", DataTypes.Integer)
            ),
            Number("1", DataTypes.Integer)
          ))
        case DatePart(OQLDateToODataAst(op), ODataExpr(exp)) =>
          Some(UnaryExp(op, exp))
        // A date part type with no mapping raises an exception instead of returning None.
        case DatePart(datePartType, _) =>
          throw new DravivoRuntimeException(s"Date function $datePartType is not supported")
        case _ =>
          None
      }
    }
  }

  private object ODataArithmetic {
    // No default case: any other expression fails with a MatchError
    def unapply(expression: OqlExpression): Option[Expression] = expression match {
      // Operands are converted through ODataExpr, so nested arithmetic, date parts and literals
      // inside them are translated as well.
      case OQLMathToODataAst(op, ODataExpr(l), ODataExpr(r)) =>
        Some(BinaryExp(op, l, r))
      case Length(ODataExpr(expr)) =>
        Some(UnaryExp(UnaryOperations.Length, expr))
    }
  }

  private object ODataExpressions {
    /**
     * Always returns Some and keeps the converted operands in their original order. An empty input
     * gives an empty list, which the And and Or cases handle separately.
     */
    def unapply(list: Seq[OqlExpression]): Option[Seq[Expression]] = {
      Some(list.flatMap {
        case ODataExpr(exp) => Some(exp)
        case _ => None
      })
    }
  }

  object OQLDateToODataAst {
    /**
     * Quarter, and any type other than these six, maps to None.
     */
    def unapply(arg: DatePartType): Option[UnaryOperation] = arg match {
      case DatePartType.Year => Some(UnaryOperations.Year)
      case DatePartType.Month => Some(UnaryOperations.Month)
      case DatePartType.Day => Some(UnaryOperations.Day)
      case DatePartType.Hour => Some(UnaryOperations.Hour)
      case DatePartType.Minute => Some(UnaryOperations.Minute)
      case DatePartType.Second => Some(UnaryOperations.Second)
      case _ => None
    }
  }

  object OQLMathToODataAst {
    /**
     * The operand order is kept, which matters for Minus, Division and Mod.
     */
    def unapply(arg: BinaryArithmetic): Option[(BinaryOperation, OqlExpression, OqlExpression)] = arg match {
      case Add(l, r) => Some((BinaryOperations.Plus, l, r))
      case Subtract(l, r) => Some((BinaryOperations.Minus, l, r))
      case Multiply(l, r) => Some((BinaryOperations.Multiply, l, r))
      case Divide(l, r) => Some((BinaryOperations.Division, l, r))
      case Remainder(l, r) => Some((BinaryOperations.Mod, l, r))
      case _ => None
    }
  }

  object OQLBinaryCompToODataAST {
    /**
     * Operands keep their order, so the direction of a comparison is never flipped.
     */
    def unapply(arg: BinaryComparison): Option[(BinaryOperation, OqlExpression, OqlExpression)] = arg match {
      case EqualTo(lv, rv) => Some(BinaryOperations.Equal, lv, rv)
      case UnequalTo(lv, rv) => Some(BinaryOperations.NotEqual, lv, rv)
      case LessThan(lv, rv) => Some(BinaryOperations.Less, lv, rv)
      case LessThanOrEqual(lv, rv) => Some(BinaryOperations.LessOrEqual, lv, rv)
      case GreaterThan(lv, rv) => Some(BinaryOperations.Greater, lv, rv)
      case GreaterThanOrEqual(lv, rv) => Some(BinaryOperations.GreaterOrEqual, lv, rv)
      case _ => None
    }
  }
}
