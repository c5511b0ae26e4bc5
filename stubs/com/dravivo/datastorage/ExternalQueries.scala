// Host stand-in: the data storage's part in a retrieve of an external entity. The retrieve (an
// XPath of the form //Module.Entity[constraint], a sort, an offset and an amount) becomes a query
// definition: all stored attributes and the ID as projections, the constraint as where clause with
// its values as parameters, the sort, limit and offset. The connection bus's data source handles
// it; each row becomes an object under the id its remote key maps to (see README, "Host stand-in").
package com.dravivo.datastorage

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.objectmanagement.MetaObject
import com.dravivo.datastorage.model.MemberDataType
import com.dravivo.datastorage.model.Model.{AttributeType, EntityType, IdAttributeType}
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved.{ResolvedAttribute, ResolvedTable}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType

import scala.jdk.CollectionConverters._
import scala.util.parsing.combinator.JavaTokenParsers

object ExternalQueries {
  private def memberType(t: PrimitiveType): MemberDataType = t match {
    case PrimitiveType.Integer => MemberDataType.Integer()
    case PrimitiveType.Long | PrimitiveType.AutoNumber => MemberDataType.Long()
    case PrimitiveType.Decimal => MemberDataType.Decimal()
    case PrimitiveType.Boolean => MemberDataType.Boolean()
    case PrimitiveType.DateTime => MemberDataType.DateTime()
    case PrimitiveType.Binary => MemberDataType.Binary()
    case PrimitiveType.Enum => MemberDataType.Enumeration()
    case _ => MemberDataType.String(None)
  }

  /** The constraint grammar: comparisons, contains() and starts-with(), and, or, parentheses. */
  private class Constraint(attribute: String => Expression) extends JavaTokenParsers {
    def or: Parser[Predicate] = rep1sep(and, "or") ^^ (ps => Or.attemptApply(ps))
    def and: Parser[Predicate] = rep1sep(term, "and") ^^ (ps => And.attemptApply(ps))
    def term: Parser[Predicate] = "(" ~> or <~ ")" | function | comparison
    def name: Parser[String] = """[A-Za-z_][A-Za-z0-9_]*""".r
    def value: Parser[Expression] =
      ("'" ~> """([^']|'')*""".r <~ "'") ^^ (s => AnonymousParameter(s.replace("''", "'"))) |
        decimalNumber ^^ (n => AnonymousParameter(if (n.contains('.')) new java.math.BigDecimal(n) else java.lang.Long.valueOf(n))) |
        ("true()" | "false()") ^^ (b => AnonymousParameter(b == "true()"))
    def function: Parser[Predicate] = ("contains" | "starts-with") ~ ("(" ~> name) ~ ("," ~> ("'" ~> """([^']|'')*""".r <~ "'") <~ ")") ^^ {
      case f ~ n ~ v =>
        val escaped = v.replace("''", "'").replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
        Like(attribute(n), Literal(if (f == "contains") s"%$escaped%" else s"$escaped%"))
    }
    def comparison: Parser[Predicate] = name ~ ("!=" | "<=" | ">=" | "=" | "<" | ">") ~ value ^^ {
      case n ~ "=" ~ v => EqualTo(attribute(n), v)
      case n ~ "!=" ~ v => UnequalTo(attribute(n), v)
      case n ~ "<" ~ v => LessThan(attribute(n), v)
      case n ~ "<=" ~ v => LessThanOrEqual(attribute(n), v)
      case n ~ ">" ~ v => GreaterThan(attribute(n), v)
      case n ~ _ ~ v => GreaterThanOrEqual(attribute(n), v)
    }
  }

  /** The query of a retrieve; `sort` maps attribute names to "asc" or "desc". */
  def queryDef(core: InternalCore, xpath: String, amount: Int, offset: Int, sort: Seq[(String, String)]): QueryDef = {
    val XPath = """//([A-Za-z0-9_.]+)(?:\[(.*)\])?""".r
    val (entity, constraint) = xpath.trim match {
      case XPath(e, c) => (e, Option(c))
      case other => throw new IllegalArgumentException(s"Unsupported XPath '$other'")
    }
    val meta = core.getMetaObject(entity).asInstanceOf[MetaObject]
    val entityType = EntityType(entity, meta.getModelGUID)
    val table = ResolvedTable(entityType)
    def attribute(name: String): ResolvedAttribute =
      if (name == "ID") ResolvedAttribute(IdAttributeType(entityType), table)
      else Option(meta.getMetaPrimitive(name)).map(p => ResolvedAttribute(AttributeType(p.getName, entityType, memberType(p.getType)), table))
        .getOrElse(throw new IllegalArgumentException(s"No attribute '$name' in entity '$entity'"))
    val where = constraint.map { c =>
      val parser = new Constraint(attribute)
      parser.parseAll(parser.or, c) match {
        case parser.Success(p, _) => Where(p)
        case failure => throw new IllegalArgumentException(s"Unsupported XPath constraint '$c': $failure")
      }
    }
    val projections = attribute("ID") :: meta.getMetaPrimitives.asScala.toList
      .filterNot(_.getType == PrimitiveType.Binary).sortBy(_.getName).map(p => attribute(p.getName))
    QueryDef(Select(
      projections = projections,
      fromClause = Some(From(List(table))),
      whereClause = where,
      orderByClause = Option.when(sort.nonEmpty)(OrderBy(sort.toList.map { case (n, d) =>
        SortOrder(attribute(n), if (d.equalsIgnoreCase("desc")) Descending else Ascending) })),
      limitClause = Option.when(amount > 0)(Limit(Literal(amount.toLong))),
      offsetClause = Option.when(offset > 0)(Offset(Literal(offset.toLong)))))
  }

  /** Runs the retrieve through the data source of the connection bus; answers the objects. */
  def retrieve(core: InternalCore, context: IContext, xpath: String, amount: Int, offset: Int,
               sort: Seq[(String, String)]): Seq[IDravivoObject] = {
    val query = queryDef(core, xpath, amount, offset, sort)
    val entity = query.query.fromClause.get.relations.head.entityType.name
    val handler = core.component.connectionBus().getDataSourceQueryHandlers.lastOption
      .getOrElse(throw new IllegalStateException("No data source is registered for external entities"))
    handler.handle(None, new ExecutionContext(context), query).result().rows.map { row =>
      val id = row("ID").asInstanceOf[java.lang.Long].longValue
      core.store.materialize(entity, id, (row - "ID").map { case (k, v) => k -> v.asInstanceOf[AnyRef] })
    }
  }
}
