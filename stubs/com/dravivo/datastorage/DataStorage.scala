// Host stand-in: the data storage's retrieves by XPath over the in-memory object store, under the
// access of the context's user, with their columns, sorting and paging; Row is one retrieved object
// (see README, "Host stand-in").
package com.dravivo.datastorage

import java.util.Date

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.objectmanagement.DravivoObject
import com.dravivo.datastorage.QueryBuilder._
import com.dravivo.datastorage.xpath._
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

/** The context a retrieve runs in. */
class ExecutionContext(val context: IContext)

object QueryBuilder {
  sealed trait SortDirection
  case object Ascending extends SortDirection
  case object Descending extends SortDirection

  class SortColumn(val name: String, val direction: SortDirection)

  trait Column {
    def name: String
  }

  case class EntityColumn(name: String) extends Column

  /** The objects over an association, with their own columns; `entity` narrows them to one entity. */
  case class AssociationColumn(name: String, entity: Option[String], columns: List[Column]) extends Column

  object AssociationColumn {
    def apply(name: String, entity: Option[String], columns: Column*): AssociationColumn =
      new AssociationColumn(name, entity, columns.toList)

    def apply(name: String, columns: Column*): AssociationColumn = new AssociationColumn(name, None, columns.toList)
  }

  implicit def stringToColumn(name: String): Column = EntityColumn(name)
}

/** One retrieved object with the columns asked for; an association column holds a List[Row]. */
class Row(val obj: IDravivoObject, cells: Map[String, Any]) {
  def apply(column: String): Any = cells.getOrElse(column, throw new IllegalArgumentException(s"No column '$column'"))

  def get(column: String): Option[Any] = cells.get(column)

  def hasReadRights(column: String): Boolean = cells.contains(column)

  def primaryKey(): Long = obj.getId.toLong

  def entityName(): String = obj.getType
}

class DataStorageExt(core: => InternalCore) {
  def query(context: ExecutionContext, xpath: String): XPathRetrieve = new XPathRetrieve(core, context.context, xpath)
}

/** A retrieve being built; withStream or single runs it. */
class XPathRetrieve(core: InternalCore, context: IContext, xpath: String, limitValue: Long = -1, offsetValue: Long = 0,
                    sortColumns: List[SortColumn] = Nil, columnList: Option[Seq[Column]] = None) {
  private def copy(limitValue: Long = limitValue, offsetValue: Long = offsetValue, sortColumns: List[SortColumn] = sortColumns,
                   columnList: Option[Seq[Column]] = columnList) =
    new XPathRetrieve(core, context, xpath, limitValue, offsetValue, sortColumns, columnList)

  def limit(n: Long): XPathRetrieve = copy(limitValue = n)
  def offset(n: Long): XPathRetrieve = copy(offsetValue = n)
  def sorts(columns: List[SortColumn]): XPathRetrieve = copy(sortColumns = columns)
  def columns(columns: Seq[Column]): XPathRetrieve = copy(columnList = Some(columns))
  /** All members are retrieved by this store whatever is asked, so these change nothing here. */
  def retrieveAllAssociations(all: Boolean): XPathRetrieve = this
  def limitXPath(): XPathRetrieve = this

  private val evaluator = new XPathEvaluator(core, context)

  private def objects: Seq[IDravivoObject] = XPathParser.parse(xpath) match {
    case XPathParser.Retrieve(q) => evaluator.retrieve(q)
    case XPathParser.Count(_) => throw new IllegalArgumentException(s"Not a retrieve: $xpath")
  }

  def withStream[R](f: Iterator[Row] => R): R = {
    val sorted = sortColumns.reverse.foldLeft(objects) { (objs, sort) =>
      val member = XPathParser.parsePath(sort.name)
      val ordered = objs.sortWith((a, b) => evaluator.compare(evaluator.first(member, a), evaluator.first(member, b)) < 0)
      if (sort.direction == Descending) ordered.reverse else ordered
    }
    val page = sorted.drop(offsetValue.toInt)
    val rows = (if (limitValue >= 0) page.take(limitValue.toInt) else page).map(row(_, columnList))
    f(rows.iterator)
  }

  /** The count of count(//...), as a Long. */
  def single[T](): T = XPathParser.parse(xpath) match {
    case XPathParser.Count(q) => java.lang.Long.valueOf(evaluator.retrieve(q).size.toLong).asInstanceOf[T]
    case XPathParser.Retrieve(_) => throw new IllegalArgumentException(s"Not a single value: $xpath")
  }

  private def row(o: IDravivoObject, columns: Option[Seq[Column]]): Row = {
    val all = columns.getOrElse(
      o.getMetaObject.getMetaPrimitives.toArray.toSeq.map(p => EntityColumn(p.asInstanceOf[com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive].getName)))
    new Row(o, all.flatMap {
      case EntityColumn(n) if n.equalsIgnoreCase("id") => Some(n -> o.getId.toLong)
      case EntityColumn(n) => Option(o.getMetaObject.getMetaPrimitive(n)).filter(_.hasMetaDataAccess(context)).map(_ => n -> o.getValue(context, n))
      case AssociationColumn(n, entity, cols) =>
        Option(core.getMetaAssociation(n)).filter(_.hasMetaDataAccess(context)).map(_ =>
          n -> core.store.byPath(o, n).filter(r => entity.forall(r.getMetaObject.isSubClassOf))
            .filter(_.getMetaObject.hasMetaDataAccess(context)).map(row(_, Some(cols))).toList)
    }.toMap)
  }
}

/** Evaluates XPath expressions on objects, as node sets (Seq) and single values. */
class XPathEvaluator(core: InternalCore, context: IContext) {
  private val store = core.store

  def retrieve(q: MxPathQuery): Seq[IDravivoObject] = {
    val entity = q.expr.identifier
    if (!core.getMetaObject(entity).hasMetaDataAccess(context)) Nil
    else store.all(entity).filter(o => q.expr.exprs.forall(p => truthy(eval(p, o))))
  }

  def first(member: PathExpr, o: IDravivoObject): Any = path(Seq(o), member).headOption.orNull

  private def path(nodes: Seq[Any], p: PathExpr): Seq[Any] = {
    val objects = nodes.collect { case o: IDravivoObject => o }
    val step: Seq[Any] = p.identifier match {
      case "ID" | "id" => objects.map(_.getId.toLong)
      case "NULL" => Seq(null)
      case n if store.meta.associations.contains(n) => objects.flatMap(store.byPath(_, n))
      case n if store.meta.entities.contains(n) =>
        objects.filter(o => o.getMetaObject.isSubClassOf(n) && o.getMetaObject.hasMetaDataAccess(context))
          .filter(o => p.exprs.forall(e => truthy(eval(e, o))))
      case n => objects.map(o => o.getValue(context, n))
    }
    p.subpath.fold(step)(path(step, _))
  }

  def eval(e: Expr, o: IDravivoObject): Any = e match {
    case p: PathExpr => path(Seq(o), p)
    case LiteralExpr(v) => v
    case BinaryExpr("and", l, r) => truthy(eval(l, o)) && truthy(eval(r, o))
    case BinaryExpr("or", l, r) => truthy(eval(l, o)) || truthy(eval(r, o))
    case BinaryExpr(op @ ("=" | "!=" | "<" | "<=" | ">" | ">="), l, r) =>
      val ls = values(eval(l, o))
      val rs = values(eval(r, o))
      ls.exists(a => rs.exists(b => compareWith(op, a, b)))
    case BinaryExpr(op, l, r) =>
      (values(eval(l, o)).headOption, values(eval(r, o)).headOption) match {
        case (Some(a), Some(b)) if a != null && b != null =>
          val (x, y) = (number(a), number(b))
          op match {
            case "+" => x + y
            case "-" => x - y
            case "*" => x * y
            case "div" => x / y
            case "mod" => x % y
          }
        case _ => null
      }
    case FunctionCallExpr("true", Nil) => true
    case FunctionCallExpr("false", Nil) => false
    case FunctionCallExpr("not", List(x)) => !truthy(eval(x, o))
    case FunctionCallExpr(f @ ("contains" | "starts-with" | "ends-with"), List(a, b)) =>
      val part = values(eval(b, o)).headOption.map(String.valueOf).getOrElse("")
      values(eval(a, o)).exists {
        case null => false
        case s => f match {
          case "contains" => s.toString.contains(part)
          case "starts-with" => s.toString.startsWith(part)
          case _ => s.toString.endsWith(part)
        }
      }
    case FunctionCallExpr("length", List(a)) => values(eval(a, o)).headOption.map(s => if (s == null) null else s.toString.length).orNull
    case FunctionCallExpr(f, List(a)) if f.endsWith("-from-dateTime") =>
      values(eval(a, o)).headOption.collect { case d: Date =>
        val t = d.toInstant.atZone(java.time.ZoneOffset.UTC)
        f.stripSuffix("-from-dateTime") match {
          case "year" => t.getYear
          case "month" => t.getMonthValue
          case "day" => t.getDayOfMonth
          case "hours" => t.getHour
          case "minutes" => t.getMinute
          case _ => t.getSecond
        }
      }.orNull
    case other => throw new IllegalArgumentException(s"Unsupported XPath expression $other")
  }

  private def values(v: Any): Seq[Any] = v match {
    case s: Seq[_] => s
    case other => Seq(other)
  }

  def truthy(v: Any): Boolean = v match {
    case b: Boolean => b
    case s: Seq[_] => s.exists(x => x != null && x != false)
    case null => false
    case _ => true
  }

  private def number(v: Any): BigDecimal = v match {
    case n: java.math.BigDecimal => BigDecimal(n)
    case n: BigDecimal => n
    case n: java.lang.Number => BigDecimal(n.toString)
    case s => BigDecimal(s.toString)
  }

  private def compareWith(op: String, a: Any, b: Any): Boolean =
    if (a == null || b == null) op match {
      case "=" => a == null && b == null
      case "!=" => !(a == null && b == null)
      case _ => false
    } else {
      val c = compare(a, b)
      op match {
        case "=" => c == 0
        case "!=" => c != 0
        case "<" => c < 0
        case "<=" => c <= 0
        case ">" => c > 0
        case _ => c >= 0
      }
    }

  /** Orders two values of one member; an empty value comes first. */
  def compare(a: Any, b: Any): Int = (a, b) match {
    case (null, null) => 0
    case (null, _) => -1
    case (_, null) => 1
    case (x: Date, y: Date) => x.compareTo(y)
    case (x: Date, y: String) => x.compareTo(com.dravivo.basis.util.DataType.parseDate(y))
    case (x: String, y: Date) => com.dravivo.basis.util.DataType.parseDate(x).compareTo(y)
    case (x: Boolean, y: Boolean) => x.compareTo(y)
    case (x: java.lang.Boolean, y: java.lang.Boolean) => x.compareTo(y)
    case (_: java.lang.Number | _: BigDecimal, _: java.lang.Number | _: BigDecimal) => number(a).compare(number(b))
    case (x: IDravivoObject, y: IDravivoObject) => java.lang.Long.compare(x.getId.toLong, y.getId.toLong)
    case _ => a.toString.compareTo(b.toString)
  }
}
