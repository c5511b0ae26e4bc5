package com.dravivo.integration.microflow

import com.dravivo.integration.util.IteratorUtil._
import com.dravivo.model.microflows.ModelStringTemplate
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.microflow.Microflow

import scala.collection.JavaConverters._

/** Holds the value of a Dravivo string template.
 *
 * @param text Text of the template.
 * @param expressions Expressions of the template.
 */
class StringTemplate(text: String, expressions: List[MicroflowExpression]) {

  /** Evaluate the string template.
   *
   * @param microflow Dravivo microflow conditionally containing the variable
   * @return Result of evaluation.
   */
  def evaluate(microflow: Microflow): String = {
    // The first slot is a placeholder; the evaluated arguments follow it.
    val expressionValues = (Nil :: expressions.map{ _.evaluateToString(microflow) }).toArray[AnyRef]
    // The array has one more slot than there are arguments: with two arguments it holds three
    // values, and the argument at list index i sits at index i + 1.
    MicroflowUtil.formatMessage(text, expressionValues:_*)
  }
}

object StringTemplate {
  def apply(template: ModelStringTemplate, parser: ExpressionParser): StringTemplate = {
    // Argument order is kept, so each argument's position decides its slot in the formatted
    // message; every argument is parsed now.
    val expressions = template.getArguments.asScala
      .toBreakoutList{ argument => MicroflowExpression(argument.getExpression, parser) }
    new StringTemplate(template.getText, expressions)
  }
}
