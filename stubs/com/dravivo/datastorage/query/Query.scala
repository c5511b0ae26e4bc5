// Host stand-in: the data storage's query tree (a select with its clauses, expressions and
// resolved members) and the query definition that the connection bus hands to a data source
// (see README, "Host stand-in"). A transform applies a partial function to every node, top down,
// and rebuilds the tree.
package com.dravivo.datastorage.query

import com.dravivo.datastorage.model.Model.{ModelAssociationType, ModelEntityType, ModelMemberType}
import com.dravivo.datastorage.oqltree.expressions.{Expression, Node}
import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.datastorage.query.plans.Select

object Transform {
  /** Applies `pf` to `node` and then to the nodes below what it gives. */
  def apply[T](node: T, pf: PartialFunction[Any, Any]): T = {
    val applied = if (pf.isDefinedAt(node)) pf(node) else node
    applied match {
      case n: Node => children(n, pf).asInstanceOf[T]
      case other => other.asInstanceOf[T]
    }
  }

  private def value(v: Any, pf: PartialFunction[Any, Any]): Any = v match {
    case n: Node => apply(n, pf)
    case l: List[_] => l.map(value(_, pf))
    case o: Option[_] => o.map(value(_, pf))
    case other => other
  }

  private def children(n: Node, pf: PartialFunction[Any, Any]): Any = {
    val values = n.productIterator.toArray
    val mapped = values.map(value(_, pf))
    if (values.indices.forall(i => values(i).asInstanceOf[AnyRef] eq mapped(i).asInstanceOf[AnyRef])) n
    else {
      val ctor = n.getClass.getConstructors.find(_.getParameterCount == values.length).get
      ctor.newInstance(mapped.map(_.asInstanceOf[AnyRef]): _*)
    }
  }
}

/** What the counting part of a query definition asks for. */
case class QuerySchema(countQuery: Option[String])

/** A query of an entity's objects, with the queries of the associated objects to fetch with them. */
case class QueryDef(query: Select, schema: Option[QuerySchema] = None, associations: List[AssociationQueryDef] = Nil) {
  def transform(f: Select => Select): QueryDef =
    copy(query = f(query), associations = associations.map {
      case a: AssociationObjectQueryDef => a.copy(objectQuery = a.objectQuery.map(_.transform(f)))
      case other => other
    })
}

sealed trait AssociationQueryDef {
  def associationType: ModelAssociationType
}

trait AssociationObjectQueryDefLike extends AssociationQueryDef {
  def objectQuery: Option[QueryDef]
}

case class AssociationObjectQueryDef(associationType: ModelAssociationType, objectQuery: Option[QueryDef])
  extends AssociationObjectQueryDefLike

case class AssociationIdQueryDef(associationType: ModelAssociationType) extends AssociationQueryDef

package resolved {
  /** An entity in the from clause, under its alias. */
  case class ResolvedTable(entityType: ModelEntityType, alias: Option[String] = None) extends Node {
    def name: String = entityType.name
    def aliasOrName: String = alias.getOrElse(entityType.name)
  }

  /** A member reached from an origin table over a path of associations. */
  case class ResolvedPath(origin: ResolvedTable, path: List[ResolvedPath.Step] = Nil)

  object ResolvedPath {
    case class Step(association: ModelAssociationType)
  }

  case class ResolvedAttribute(member: ModelMemberType, resolvedPath: ResolvedPath) extends Expression {
    def resolvedTable: ResolvedTable = resolvedPath.origin
    override def dataType: DataTypes.DataType = DataTypes.Unknown
  }

  object ResolvedAttribute {
    def apply(member: ModelMemberType, table: ResolvedTable): ResolvedAttribute = new ResolvedAttribute(member, ResolvedPath(table))
  }

  case class ResolvedAssociation(associationType: ModelAssociationType, resolvedPath: ResolvedPath) extends Expression
}

package expressions {
  import com.dravivo.datastorage.query.plans.Select

  case class Literal(value: Any) extends Expression {
    override def dataType: DataTypes.DataType = DataTypes.of(value)
  }

  /** A parameter of a query, given by position. */
  case class AnonymousParameter(value: Any) extends Expression

  /** A value computed before the query runs. */
  case class ValueExpr(value: Any) extends Expression

  case class Alias(child: Expression, name: String) extends Expression
  case class Count(child: Expression, distinct: Boolean) extends Expression
  case class Length(child: Expression) extends Expression

  sealed trait DatePartType
  object DatePartType {
    case object Year extends DatePartType
    case object Quarter extends DatePartType
    case object Month extends DatePartType
    case object Day extends DatePartType
    case object Hour extends DatePartType
    case object Minute extends DatePartType
    case object Second extends DatePartType
    case object Week extends DatePartType
  }
  case class DatePart(part: DatePartType, child: Expression) extends Expression

  abstract class BinaryArithmetic extends Expression {
    def left: Expression
    def right: Expression
  }
  case class Add(left: Expression, right: Expression) extends BinaryArithmetic
  case class Subtract(left: Expression, right: Expression) extends BinaryArithmetic
  case class Multiply(left: Expression, right: Expression) extends BinaryArithmetic
  case class Divide(left: Expression, right: Expression) extends BinaryArithmetic
  case class Remainder(left: Expression, right: Expression) extends BinaryArithmetic

  trait Predicate extends Expression {
    override def dataType: DataTypes.DataType = DataTypes.Boolean
  }

  case class And(operands: List[Predicate]) extends Predicate
  object And {
    /** One operand stands alone; several are joined. */
    def attemptApply(operands: List[Predicate]): Predicate = operands match {
      case List(single) => single
      case _ => new And(operands)
    }
  }
  case class Or(operands: List[Predicate]) extends Predicate
  object Or {
    def attemptApply(operands: List[Predicate]): Predicate = operands match {
      case List(single) => single
      case _ => new Or(operands)
    }
  }
  case class Not(child: Expression) extends Predicate

  abstract class BinaryComparison extends Predicate {
    def left: Expression
    def right: Expression
    def withLeft(e: Expression): BinaryComparison
    def withRight(e: Expression): BinaryComparison
  }
  object BinaryComparison {
    def unapply(c: BinaryComparison): Option[(Expression, Expression)] = Some((c.left, c.right))
  }
  case class EqualTo(left: Expression, right: Expression) extends BinaryComparison {
    def withLeft(e: Expression): BinaryComparison = copy(left = e)
    def withRight(e: Expression): BinaryComparison = copy(right = e)
  }
  case class UnequalTo(left: Expression, right: Expression) extends BinaryComparison {
    def withLeft(e: Expression): BinaryComparison = copy(left = e)
    def withRight(e: Expression): BinaryComparison = copy(right = e)
  }
  case class LessThan(left: Expression, right: Expression) extends BinaryComparison {
    def withLeft(e: Expression): BinaryComparison = copy(left = e)
    def withRight(e: Expression): BinaryComparison = copy(right = e)
  }
  case class LessThanOrEqual(left: Expression, right: Expression) extends BinaryComparison {
    def withLeft(e: Expression): BinaryComparison = copy(left = e)
    def withRight(e: Expression): BinaryComparison = copy(right = e)
  }
  case class GreaterThan(left: Expression, right: Expression) extends BinaryComparison {
    def withLeft(e: Expression): BinaryComparison = copy(left = e)
    def withRight(e: Expression): BinaryComparison = copy(right = e)
  }
  case class GreaterThanOrEqual(left: Expression, right: Expression) extends BinaryComparison {
    def withLeft(e: Expression): BinaryComparison = copy(left = e)
    def withRight(e: Expression): BinaryComparison = copy(right = e)
  }

  case class Like(left: Expression, right: Expression) extends Predicate
  case class In(value: Expression, list: List[Expression]) extends Predicate
  case class IsNull(child: Expression) extends Predicate
  case class IsNotNull(child: Expression) extends Predicate
  case class SubqueryExpr(select: Select) extends Expression
  case class InSubquery(subquery: SubqueryExpr) extends Predicate
}

package plans {
  import com.dravivo.datastorage.query.expressions.Predicate
  import com.dravivo.datastorage.query.resolved.ResolvedTable

  case class Where(condition: Predicate) extends Node

  sealed trait Ordering
  case object Ascending extends Ordering
  case object Descending extends Ordering
  case class SortOrder(child: Expression, ordering: Ordering) extends Node
  case class OrderBy(sortOrders: List[SortOrder]) extends Node

  case class Limit(limitExpr: Expression) extends Node
  case class Offset(offsetExpr: Expression) extends Node

  case class Join(target: ResolvedTable, condition: Option[Predicate]) extends Node
  case class From(relations: List[ResolvedTable], joins: List[Join] = Nil) extends Node

  case class Select(projections: List[Expression],
                    distinct: Boolean = false,
                    fromClause: Option[From] = None,
                    whereClause: Option[Where] = None,
                    groupByClause: List[Expression] = Nil,
                    havingClause: Option[Where] = None,
                    orderByClause: Option[OrderBy] = None,
                    limitClause: Option[Limit] = None,
                    offsetClause: Option[Offset] = None) extends Node {
    def transform(pf: PartialFunction[Any, Any]): Select = Transform(this, pf)
    def transform()(pf: PartialFunction[Any, Any])(implicit d: DummyImplicit): Select = Transform(this, pf)
  }

  object Select {
    /** A select with a from clause. */
    object WithFrom {
      def unapply(select: Select): Option[From] = select.fromClause
    }
  }
}

package object plans {
  type Query = Select
}
