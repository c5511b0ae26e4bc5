/*
 * Parses OData URI text into the query model: the query options joined by "&" ($select, $filter,
 * $orderby, $expand, $top, $skip and inline count), filter expressions with their operator
 * precedence, and resource paths with key predicates. It is built on Scala parser combinators with
 * packrat memoization, which lets the left-recursive rules (predicate, relExpression, expression,
 * termExpression) terminate and build left-associative trees. The inline-count key, numeric, date
 * literals, substring, the expand value and the query segment are abstract. The companion object
 * picks the V3 or V4 implementation.
 */
package com.dravivo.integration.data.uriparser

import cats.data.NonEmptyList
import com.dravivo.integration.model.odata.BinaryOperations._
import com.dravivo.integration.model.odata.OperationToString._
import com.dravivo.integration.model.odata.UnaryOperations._
import com.dravivo.integration.model.odata._
import com.dravivo.integration.model.rest.ModelPublishedODataVersion

import scala.reflect.ClassTag
import scala.util.parsing.combinator.{JavaTokenParsers, PackratParsers}

trait ODataQueryParser extends JavaTokenParsers with PackratParsers {
  def inlineCountKey: String

  def inlineCountValueParser: PackratParser[InlineCount]

  def substring: PackratParser[BinaryExp]

  def numeric: PackratParser[Number]

  def expandKey = "$expand"

  def expandValueParser: PackratParser[Expand]

  def dateTimeLit: PackratParser[DateTime]

  def dateTimeOffsetLit: PackratParser[DateTime]

  /**
   * Options may come in any order; each alternative yields its own model type, and find then picks
   * them out by class. A duplicated option keeps its first occurrence. Empty input gives all None.
   * For example "$top=5&$skip=10" gives top Some(Top(5)) and skip Some(Skip(10)).
   */
  lazy val queryOperationDef: PackratParser[QueryOperations] =
    repsep(
      select | filter | orderBy | expand | top | skip | inlineCount,
      "&"
    ) ^^ { expressions =>
      // first parsed option of the requested type, if any
      def find[A: ClassTag]: Option[A] = expressions.collectFirst {
        // The ClassTag context bound makes this type pattern a real runtime check, which erasure
        // of A would otherwise prevent.
        case x: A => x
      }

      QueryOperations(
        select = find[Select],
        filter = find[Filter],
        orderBy = find[OrderByList],
        expand = find[Expand],
        top = find[Top],
        skip = find[Skip],
        inlineCount = find[InlineCount]
      )
    }

  lazy val expand: PackratParser[Expand] = expandKey ~> "=" ~> expandValueParser

  def querySegment: PackratParser[Option[QueryOperations]]

  lazy val inlineCount: PackratParser[InlineCount] =
    inlineCountKey ~> "=" ~> inlineCountValueParser

  val filterKey = "$filter"
  val filterValueParser: PackratParser[Filter] = predicate ^^ Filter
  lazy val filter: PackratParser[Filter] = filterKey ~> "=" ~> filterValueParser

  val selectKey = "$select"
  val selectValueParser: PackratParser[Select] = selectItemList ^^ Select
  lazy val select: PackratParser[Select] = selectKey ~> "=" ~> selectValueParser

  lazy val selectItemList: PackratParser[Seq[SelectItem]] = repsep(selectItem, ",")

  val topKey = "$top"
  /**
   * wholeNumber accepts an optional leading minus sign, and the matched text is converted with
   * toLong.
   */
  lazy val topValueParser: PackratParser[Top] = wholeNumber ^^ (x => Top(x.toLong))
  lazy val top: PackratParser[Top] = topKey ~> "=" ~> topValueParser

  val skipKey = "$skip"
  lazy val skipValueParser: PackratParser[Skip] = wholeNumber ^^ (x => Skip(x.toLong))
  lazy val skip: PackratParser[Skip] = skipKey ~> "=" ~> skipValueParser

  val orderByKey = "$orderby"
  val orderByValueParser: PackratParser[OrderByList] = orderByList
  lazy val orderBy: PackratParser[OrderByList] = orderByKey ~> "=" ~> orderByValueParser
  lazy val orderByList: PackratParser[OrderByList] = repsep(orderByItem, ",") ^^ OrderByList
  /**
   * The asc and desc alternatives are tried before the bare navigation so that the direction word
   * is consumed. Without it the item defaults to ascending, so "Name desc" gives OrderByItem(Name,
   * isAscending = false).
   */
  lazy val orderByItem: PackratParser[OrderByItem] =
    ((navigation <~ "asc") ^^ (s => OrderByItem(s, isAscending = true))
      | (navigation <~ "desc") ^^ (s => OrderByItem(s, isAscending = false))
      | navigation ^^ (s => OrderByItem(s, isAscending = true)))

  /**
   * "()" yields EmptyExp instead of failing.
   */
  lazy val predicateParentheses: PackratParser[Expression] = ("(" ~> opt(predicate) <~ ")") ^^ (_.getOrElse(EmptyExp))

  /**
   * This is the lowest-precedence level, for and/or. Its left recursion yields left-associative
   * trees, so "a eq 1 and b eq 2 or c eq 3" becomes or(and(...), ...). StringToOperation turns the
   * matched literal back into its operation.
   */
  lazy val predicate: PackratParser[Expression] =
    (predicate ~ ((operatorAsLiteral(And) | operatorAsLiteral(Or)) ~ relExpression) ^^ {
      case l ~ (StringToOperation(operation: BinaryOperation) ~ r) => BinaryExp(operation, l, r)
    }) | relExpression

  lazy val relExpression: PackratParser[Expression] =
    // Comparisons bind tighter than and/or and looser than arithmetic.
    relExpression ~ ((operatorAsLiteral(Greater)
      | operatorAsLiteral(Less)
      | operatorAsLiteral(Equal)
      | operatorAsLiteral(NotEqual)
      | operatorAsLiteral(GreaterOrEqual)
      | operatorAsLiteral(LessOrEqual)) ~ expression) ^^ {
      case l ~ (StringToOperation(operation: BinaryOperation) ~ r) => BinaryExp(operation, l, r)
    } | expression

  /**
   * Besides + and -, this level takes function calls. Their arguments go through predicate, so
   * full boolean expressions are allowed inside, as in endswith(Name, 'x') giving
   * BinaryExp(EndsWith, Name, 'x').
   */
  lazy val expression: PackratParser[Expression] =
    (expression ~ ((operatorAsLiteral(Plus) | operatorAsLiteral(Minus)) ~ termExpression) ^^ {
      case l ~ (StringToOperation(operation: BinaryOperation) ~ r) => BinaryExp(operation, l, r)
    } | substring
      | (((operatorAsLiteral(EndsWith) | operatorAsLiteral(StartsWith)) <~ "(") ~ predicate <~ ",") ~ predicate <~ ")" ^^ {
      case StringToOperation(operation: BinaryOperation) ~ whole ~ part => BinaryExp(operation, whole, part)
    }
      | ((operatorAsLiteral(Length)
      | operatorAsLiteral(Year)
      | operatorAsLiteral(Month)
      | operatorAsLiteral(Day)
      | operatorAsLiteral(Hour)
      | operatorAsLiteral(Minute)
      | operatorAsLiteral(Second)) <~ "(") ~ predicate <~ ")" ^^ {
      case StringToOperation(operation: UnaryOperation) ~ p => UnaryExp(operation, p)
    }
      | termExpression)

  /**
   * Multiplication, division and mod bind tighter than + and -, so "a add b mul c" groups b mul c
   * first.
   */
  lazy val termExpression: PackratParser[Expression] =
    (termExpression ~ ((operatorAsLiteral(Multiply) | operatorAsLiteral(Division) | operatorAsLiteral(Mod)) ~ factor) ^^ {
      case a ~ (StringToOperation(operation: BinaryOperation) ~ b) => BinaryExp(operation, a, b)
    }
      | factor)

  lazy val factor: PackratParser[Expression] =
    // "not" wraps a whole additive expression, not a single factor. The literal alternatives
    // precede navigation so that null, true and false become literals rather than property names.
    // enumLit also precedes navigation so that a qualified type name followed by a quoted member
    // is not read as a path.
    operatorAsLiteral(Not) ~> expression ^^ (x => UnaryExp(Not, x)) |
      nullLit |
      booleanLit |
      dateTimeOffsetLit |
      dateTimeLit |
      numeric |
      stringLit |
      enumLit |
      navigation |
      predicateParentheses

  /**
   * Nested paths recurse to the right, so "A/B/C" gives NavigationPropertySelectItem(A,
   * Some(NavigationPropertySelectItem(B, Some(C)))).
   */
  lazy val selectItem: PackratParser[SelectItem] =
    (property ~ ("/" ~> selectItem) ^^ { case (p: Property) ~ (s: SelectItem) => NavigationPropertySelectItem(p, Some(s)) }
      | property)

  lazy val navigation: PackratParser[NavigationExpression] =
    // After "/" a lambda is tried first, as in "Orders/any(o:o/Amount gt 5)". Otherwise the path
    // continues recursively and ends in a plain property.
    idn ~ ("/" ~> (anyExpression | navigation)) ^^ (x => NavigationProperty(x._1, x._2)) | property

  lazy val anyExpression: PackratParser[Any] =
    ("any(" ~> idn <~ ":") ~ predicate <~ ")" ^^ (x => Any(LambdaVariable(x._1), x._2))

  /**
   * The leading "" literal makes the parser skip whitespace, which the raw elem parsers would not
   * do. '$' is excluded because Java allows it to start an identifier, while query option keys
   * begin with it.
   */
  lazy val idn: PackratParser[String] = "" ~> rep1(
    acceptIf(c => c != '$' && Character.isJavaIdentifierStart(c))(x => s"identifier expected but `$x' found"),
    elem("identifier part", Character.isJavaIdentifierPart(_: Char))) ^^ (_.mkString)

  lazy val property: PackratParser[Property] = idn ^^ (value => Property(value))

  /**
   * Doubled quotes inside the literal stand for one quote, so 'O''Neil' yields O'Neil.
   */
  lazy val stringLit: PackratParser[StringLiteral] =
    ("'" ~> """(('')*[^']*('')*)*""".r <~ "'") ^^ (s => StringLiteral(unescapedQuote(s)))

  lazy val enumLit: PackratParser[EnumNameLiteral] =
    (repsep(idn, '.') ~ ("'" ~> idn <~ "'") ^^ { case t ~ s => EnumNameLiteral(t.mkString("."), unescapedQuote(s)) })

  private def unescapedQuote(string: String): String = string.replaceAll("''", "'")

  lazy val nullLit: PackratParser[NullLiteral.type] = "null" ^^^ NullLiteral

  lazy val booleanLit: PackratParser[BooleanLiteral] =
    ("true" ^^^ true | "false" ^^^ false).map(BooleanLiteral)

  import scala.language.implicitConversions

  /**
   * This implicit conversion lets Operation values act directly as literal parsers through their
   * string form.
   */
  protected implicit def operatorAsLiteral(op: Operation): Parser[String] = op.asString

  // resource path
  lazy val resourcePath: Parser[Seq[ResourcePathStep]] = "/" ~> repsep(resourcePathStep, "/") <~ opt("/")

  /**
   * A step without parentheses gets EmptyExp as its navigation.
   */
  lazy val resourcePathStep: PackratParser[ResourcePathStep] =
    (idn ~ opt(collectionNavigation) ^^ (x => ResourcePathStep(x._1, x._2.getOrElse(EmptyExp))))

  // collection-navigation
  lazy val collectionNavigation: PackratParser[CollectionNavigation] = keyPredicate | parens(success(EmptyExp))

  /**
   * The single-value form is tried first: "(5)" is a simple key and "(Id=5,Code='a')" is compound.
   */
  lazy val keyPredicate: Parser[KeyPredicate] = simpleKey | compoundKey

  lazy val simpleKey: Parser[KeyPropertyValue] = parens(numeric | stringLit)

  lazy val compoundKey: Parser[KeyValueList] = parens(repNonEmptyList(keyValuePair, ",") ^^ KeyValueList)

  lazy val keyValuePair: PackratParser[KeyValuePair] =
    (idn ~ ("=" ~> (numeric | stringLit)) ^^ (x => KeyValuePair(x._1, x._2)))

  /**
   * This parser never fails and only reports whether "$count" is present.
   */
  lazy val countDef: Parser[Boolean] = opt("$count") ^^ (_.isDefined)

  /** Surrounds the given parser by parenthesis. */
  def parens[T]: Parser[T] => Parser[T] = p => "(" ~> p <~ ")"

  /** A parser generator for a specified non empty (at least one element) sequence of repetitions of 'p' separated by 'q'. */
  protected def repNonEmptyList[A, B](p: => Parser[A], q: => Parser[B]): Parser[NonEmptyList[A]] =
    // The first match becomes the head and the later matches the tail, so at least one element is
    // guaranteed.
    p ~ rep(q ~> p) ^^ { case start ~ xs => NonEmptyList.of(start, xs: _*) }

}

object ODataQueryParser {
  /**
   * Each published OData version maps to its own singleton parser.
   */
  def apply(oDataVersion: ModelPublishedODataVersion): ODataQueryParser = oDataVersion match {
    case ModelPublishedODataVersion.ODATA3 => ODataV3QueryParser
    case ModelPublishedODataVersion.ODATA4 => ODataV4QueryParser
  }
}
