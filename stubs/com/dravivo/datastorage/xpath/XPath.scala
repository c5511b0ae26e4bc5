// Host stand-in: the XPath subset of the data storage's retrieves: its syntax tree, written as text
// by toString, and read back from text by XPathParser (see README, "Host stand-in").
package com.dravivo.datastorage.xpath

import scala.util.parsing.combinator.JavaTokenParsers

trait Expr

/** A step (entity, association, attribute, ID or NULL) with its predicates and the next step. */
case class PathExpr(identifier: String, exprs: List[Expr], subpath: Option[PathExpr]) extends Expr {
  override def toString: String = identifier + exprs.map(e => s"[$e]").mkString + subpath.fold("")("/" + _)
}

case class BinaryExpr(op: String, left: Expr, right: Expr) extends Expr {
  override def toString: String = s"($left $op $right)"
}

case class LiteralExpr[T](value: T) extends Expr {
  override def toString: String = value match {
    case null => "empty"
    case s: String => "'" + s.replace("'", "''") + "'"
    case d: BigDecimal => d.bigDecimal.toPlainString
    case d: java.math.BigDecimal => d.toPlainString
    case v => v.toString
  }
}

object LiteralExpr {
  val empty: LiteralExpr[Null] = LiteralExpr(null)
}

case class FunctionCallExpr(name: String, args: List[Expr]) extends Expr {
  override def toString: String = args.mkString(s"$name(", ", ", ")")
}

/** A retrieve of the objects that `expr` (an entity step with its predicates) selects. */
case class MxPathQuery(source: Option[String], expr: PathExpr) {
  override def toString: String = "//" + expr
}

/** Reads the text that the syntax tree writes: //Entity[...], or count(//Entity[...]). */
object XPathParser extends JavaTokenParsers {
  sealed trait Query
  case class Retrieve(query: MxPathQuery) extends Query
  case class Count(query: MxPathQuery) extends Query

  def parse(text: String): Query = parseAll(query, text) match {
    case Success(q, _) => q
    case f: NoSuccess => throw new IllegalArgumentException(s"Invalid XPath '$text': ${f.msg}")
  }

  def parsePath(text: String): PathExpr = parseAll(path, text) match {
    case Success(p, _) => p
    case f: NoSuccess => throw new IllegalArgumentException(s"Invalid XPath member '$text': ${f.msg}")
  }

  private lazy val query: Parser[Query] =
    "count(" ~> retrieve <~ ")" ^^ Count | retrieve ^^ Retrieve
  private lazy val retrieve: Parser[MxPathQuery] = "//" ~> path ^^ (p => MxPathQuery(None, p))

  private lazy val name: Parser[String] = """[A-Za-z_][A-Za-z0-9_.]*""".r
  private lazy val path: Parser[PathExpr] = name ~ rep("[" ~> expr <~ "]") ~ opt("/" ~> path) ^^ {
    case n ~ predicates ~ sub => PathExpr(n, predicates, sub)
  }

  private lazy val expr: Parser[Expr] = chain(and, "or")
  private lazy val and: Parser[Expr] = chain(comparison, "and")
  private lazy val comparison: Parser[Expr] = sum ~ opt(("!=" | "<=" | ">=" | "=" | "<" | ">") ~ sum) ^^ {
    case l ~ Some(op ~ r) => BinaryExpr(op, l, r)
    case l ~ None => l
  }
  private lazy val sum: Parser[Expr] = chain(product, "+" | "-")
  private lazy val product: Parser[Expr] = chain(primary, "*" | "div" | "mod")

  private def chain(p: => Parser[Expr], op: Parser[String]): Parser[Expr] = p ~ rep(op ~ p) ^^ {
    case first ~ rest => rest.foldLeft(first) { case (l, o ~ r) => BinaryExpr(o, l, r) }
  }

  private lazy val primary: Parser[Expr] =
    "(" ~> expr <~ ")" | function | string | number | "empty" ^^^ LiteralExpr.empty | path

  private lazy val function: Parser[Expr] = ("""[a-z][a-z\-]*(?=\()""".r <~ "(") ~ repsep(expr, ",") <~ ")" ^^ {
    case n ~ args => FunctionCallExpr(n, args)
  }
  private lazy val string: Parser[Expr] = "'" ~> """([^']|'')*""".r <~ "'" ^^ (s => LiteralExpr(s.replace("''", "'")))
  private lazy val number: Parser[Expr] = """-?\d+(\.\d+)?""".r ^^ { s =>
    if (s.contains('.')) LiteralExpr(BigDecimal(s)) else LiteralExpr(s.toLong)
  }
}
