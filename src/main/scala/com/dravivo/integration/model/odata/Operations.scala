/*
 * Names the OData filter operators as case objects in two sealed sets, unary and binary, and turns
 * each into text. OperationToString gives the OData URI keyword and OperationToXPathString the
 * XPath operator or function. StringToOperation reverses the OData mapping by building its lookup
 * table from the two `all` lists. ODataVersionConversion maps a published service's OData version
 * onto the consumed-service version enumeration.
 */
package com.dravivo.integration.model.odata

import com.dravivo.integration.model.rest.{ModelODataVersion, ModelPublishedODataVersion}

/**
 * Not sealed, so a match on Operation is only as complete as its cases; each translator below
 * lists every object of both sets.
 */
trait Operation

object UnaryOperations {
  sealed trait UnaryOperation extends Operation

  case object Not extends UnaryOperation
  case object Length extends UnaryOperation
  case object Year extends UnaryOperation
  case object Month extends UnaryOperation
  case object Day extends UnaryOperation
  case object Hour extends UnaryOperation
  case object Minute extends UnaryOperation
  case object Second extends UnaryOperation

  /**
   * StringToOperation builds its table from this list, so an object left out here cannot be parsed
   * from OData text.
   */
  val all: Seq[UnaryOperation] = Seq(Not, Length, Year, Month, Day, Hour, Minute, Second)
}

object BinaryOperations {
  sealed trait BinaryOperation extends Operation

  case object Or extends BinaryOperation
  case object And extends BinaryOperation
  case object Greater extends BinaryOperation
  case object GreaterOrEqual extends BinaryOperation
  case object Less extends BinaryOperation
  case object LessOrEqual extends BinaryOperation
  case object Equal extends BinaryOperation
  case object NotEqual extends BinaryOperation
  case object Mod extends BinaryOperation
  case object Plus extends BinaryOperation
  case object Minus extends BinaryOperation
  case object Multiply extends BinaryOperation
  case object Division extends BinaryOperation
  case object StartsWith extends BinaryOperation
  case object EndsWith extends BinaryOperation
  case object Substring extends BinaryOperation

  /**
   * Plays the same role as UnaryOperations.all: the parser knows only the operators listed here.
   */
  val all: Seq[BinaryOperation] = Seq(Or, And, Greater, GreaterOrEqual, Less, LessOrEqual, Equal, NotEqual, Mod, Plus,
    Minus, Multiply, Division, StartsWith, EndsWith, Substring)
}

/** The operators as an OData URI writes them. */
object OperationToString {
  import BinaryOperations._
  import UnaryOperations._

  /**
   * Each of the 24 objects has its own keyword, and no two keywords are the same, so
   * StringToOperation can invert this map without collisions; for example Plus gives "add" and
   * Substring gives "substringof".
   */
  def toODataString(op: Operation): String = op match {
    case Or => "or"
    case And => "and"
    case Greater => "gt"
    case GreaterOrEqual => "ge"
    case Less => "lt"
    case LessOrEqual => "le"
    case Equal => "eq"
    case NotEqual => "ne"
    case Mod => "mod"
    case Plus => "add"
    case Minus => "sub"
    case Multiply => "mul"
    case Division => "div"
    case StartsWith => "startswith"
    case EndsWith => "endswith"
    case Substring => "substringof"
    case Not => "not"
    case Length => "length"
    case Year => "year"
    case Month => "month"
    case Day => "day"
    case Hour => "hour"
    case Minute => "minute"
    case Second => "second"
  }

  /**
   * A value class, so `op.asString` (after importing OperationToString._) calls toODataString
   * without allocating a wrapper.
   */
  implicit class OperationAsString(val op: Operation) extends AnyVal {
    def asString: String = toODataString(op)
  }
}

/** The operators and functions as XPath writes them. */
object OperationToXPathString {
  import BinaryOperations._
  import UnaryOperations._

  implicit class OperationAsXPathString(val op: Operation) extends AnyVal {
    /**
     * Infix comparisons and arithmetic become symbols, while string and date parts become XPath
     * function names; for example Hour gives hours-from-dateTime and StartsWith gives starts-with.
     */
    def asXPathString: String = op match {
      case Or => "or"
      case And => "and"
      case Greater => ">"
      case GreaterOrEqual => ">="
      case Less => "<"
      case LessOrEqual => "<="
      case Equal => "="
      case NotEqual => "!="
      case Mod => "mod"
      case Plus => "+"
      case Minus => "-"
      case Multiply => "*"
      case Division => "div"
      case StartsWith => "starts-with"
      case EndsWith => "ends-with"
      case Substring => "contains"
      case Not => "not"
      case Length => "length"
      case Year => "year-from-dateTime"
      case Month => "month-from-dateTime"
      case Day => "day-from-dateTime"
      case Hour => "hours-from-dateTime"
      case Minute => "minutes-from-dateTime"
      case Second => "seconds-from-dateTime"
    }
  }
}

/** The operation an OData operator text stands for. */
object StringToOperation {
  /**
   * Keyed by OData keyword, for example "ge" -> GreaterOrEqual; it is built once, when the object
   * is first used.
   */
  private val byString: Map[String, Operation] =
    (BinaryOperations.all ++ UnaryOperations.all).map(op => OperationToString.toODataString(op) -> op).toMap

  /**
   * Works as an extractor in patterns such as `case StringToOperation(op)`. Text that is no known
   * keyword gives None, and so does a case variant such as "GT", because the keys are lowercase
   * and the lookup is exact.
   */
  def unapply(s: String): Option[Operation] = byString.get(s)
}

object ODataVersionConversion {
  /**
   * A null version matches neither case and throws MatchError;
   * ModelPublishedODataService.oDataVersion() returns ODATA4 in place of null.
   */
  def publishedODataVersionToODataVersion(version: ModelPublishedODataVersion): ModelODataVersion = version match {
    case ModelPublishedODataVersion.ODATA3 => ModelODataVersion.ODATA3
    case ModelPublishedODataVersion.ODATA4 => ModelODataVersion.ODATA4
  }
}
