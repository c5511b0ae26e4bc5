package com.dravivo.integration.microflow

import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.modules.microflowengine.microflow.Microflow

/** Holds the value of a Dravivo microflow expression.
 *
 * @param expression Expression to parse.
 * @param parser Facade for parsing microflow expressions.
 */
class MicroflowExpression(expression: String, parser: ExpressionParser) {

  /** Parsed representation of this expression. */
  private val mxExpression: MxExpression = parser.parse(expression)

  /** Evaluate this expression as a [[java.lang.String String]].
   *
   * @param microflow Dravivo microflow conditionally containing the variable
   * @return Result of evaluation.
   */
  def evaluateToString(microflow: Microflow): String = evaluate(microflow).toString

  /**
   * Evaluate an expression.
   * @param microflow Dravivo microflow conditionally containing the variable
   * @return Runtime value of the expression
   */
  def evaluate(microflow: Microflow): Any = {
    // The expression was parsed once when this object was built, so each call only reads this
    // microflow's current context and scope variables.
    val context = microflow.getContext
    val variables = microflow.getScopeVariables
    mxExpression.evaluate(context, variables)
  }
}

object MicroflowExpression {
  /**
   * Parsing runs here, so a malformed expression fails when the object is created, not when it is
   * evaluated.
   */
  def apply(expression: String, parser: ExpressionParser): MicroflowExpression = {
    new MicroflowExpression(expression, parser)
  }
}
