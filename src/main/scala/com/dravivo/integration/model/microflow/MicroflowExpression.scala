package com.dravivo.integration.model.microflow

import com.dravivo.basis.value.{DravivoValue, EmptyValue}
import com.dravivo.languages.Expressions
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum

/**
 * A microflow expression, evaluated in a microflow's scope or, without one, with constants only.
 * The expected type is kept for the caller; the value comes as the expression gives it.
 */
class MicroflowExpression(expression: String, parser: ExpressionParser, dataType: DataTypeEnum) {

  def this(expression: String)(implicit parser: ExpressionParser) = this(expression, parser, null)

  private def constant(name: String): Option[String] = parser.component.configuration.get("constants." + name)

  /** The value without a microflow: only literals and constants. None for an empty value. */
  def evaluate(): Option[DravivoValue] =
    Expressions.evaluate(expression, null, _ => None, constant) match {
      case EmptyValue => None
      case v => Some(v)
    }

  def evaluate(microflow: Microflow): Any =
    Expressions.evaluate(expression, microflow.getContext, microflow.getScope.getVariable, constant).javaValue

  def evaluateToString(microflow: Microflow): String = String.valueOf(evaluate(microflow))

  /** The value in the microflow's scope when one is given, else with constants only; None for an empty value. */
  def evaluate(microflow: Option[Microflow]): Option[DravivoValue] =
    microflow.fold(evaluate())(m => Some(Expressions.evaluate(expression, m.getContext, m.getScope.getVariable, constant)))
      .filter(_ != EmptyValue)

  /** The value as text, in the microflow's scope when one is given; None for an empty value. */
  def evaluateToString(microflow: Option[Microflow]): Option[String] = evaluate(microflow).map(v => String.valueOf(v.javaValue))
}
