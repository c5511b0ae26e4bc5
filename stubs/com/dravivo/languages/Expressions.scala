// Host stand-in: a small evaluator for the microflow expressions the example's actions hold:
// literals ('text', numbers, true, false, empty), $variable, $variable/Member (also over an
// association), + (adds numbers, joins text) and @Module.Constant (see README, "Host stand-in").
package com.dravivo.languages

import com.dravivo.basis.value._
import com.dravivo.languages.expressions.ExpressionException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import scala.util.parsing.combinator.JavaTokenParsers

object Expressions {
  private object ExpressionGrammar extends JavaTokenParsers {
    type Eval = (IContext, String => Option[DravivoValue], String => Option[String]) => DravivoValue
    private val name = """[A-Za-z_][A-Za-z0-9_.]*""".r

    def expr: Parser[Eval] = term ~ rep("+" ~> term) ^^ { case h ~ t => t.foldLeft(h)((a, b) => (c, v, k) => plus(a(c, v, k), b(c, v, k))) }
    def term: Parser[Eval] = string | number | bool | empty | variable | constant | "(" ~> expr <~ ")"
    // One token, so that the blanks inside the quotes are kept.
    def string: Parser[Eval] = """'([^']|'')*'""".r ^^ { s => (_, _, _) => StringValue(s.substring(1, s.length - 1).replace("''", "'")) }
    def number: Parser[Eval] = """-?\d+(\.\d+)?""".r ^^ { n =>
      (_, _, _) => if (n.contains('.')) DecimalValue(new java.math.BigDecimal(n)) else LongValue(n.toLong) }
    def bool: Parser[Eval] = ("true" | "false") ^^ { b => (_, _, _) => BooleanValue(b == "true") }
    def empty: Parser[Eval] = "empty" ^^^ { (_, _, _) => EmptyValue }
    def constant: Parser[Eval] = "@" ~> name ^^ { n => (_, _, k) =>
      StringValue(k(n).getOrElse(throw new ExpressionException(s"Unknown constant '@$n'"))) }
    def variable: Parser[Eval] = "$" ~> name ~ rep("/" ~> name) ^^ { case v ~ path => (c, vars, _) =>
      path.foldLeft(vars(v).getOrElse(throw new ExpressionException(s"Unknown variable '$$$v'")))(member(c))
    }
  }

  private def member(context: IContext)(value: DravivoValue, name: String): DravivoValue = value match {
    case ObjectValue(o, _) if o != null => o.getValue(context, name) match {
      case id: IDravivoIdentifier => Option(id.getObject).map(ObjectValue(_)).getOrElse(EmptyValue)
      case v => DravivoValue(v)
    }
    case _ => throw new ExpressionException(s"Cannot read '$name' of an empty value")
  }

  private def plus(a: DravivoValue, b: DravivoValue): DravivoValue = (a, b) match {
    case (LongValue(x), LongValue(y)) => LongValue(x + y)
    case (x: PrimitiveValue, y: PrimitiveValue) if numeric(x) && numeric(y) => DecimalValue(decimal(x).add(decimal(y)))
    case (x, y) => StringValue(text(x) + text(y))
  }

  private def numeric(v: PrimitiveValue) = v.isInstanceOf[LongValue] || v.isInstanceOf[IntegerValue] || v.isInstanceOf[DecimalValue]
  private def decimal(v: PrimitiveValue) = new java.math.BigDecimal(v.stringValue)
  private def text(v: DravivoValue) = v match { case p: PrimitiveValue => p.stringValue case EmptyValue => "" case o => o.toString }

  def evaluate(expression: String, context: IContext, variables: String => Option[DravivoValue],
               constants: String => Option[String]): DravivoValue =
    ExpressionGrammar.parseAll(ExpressionGrammar.expr, expression) match {
      case ExpressionGrammar.Success(eval, _) => eval(context, variables, constants)
      case failure => throw new ExpressionException(s"Cannot parse expression '$expression': $failure")
    }
}
