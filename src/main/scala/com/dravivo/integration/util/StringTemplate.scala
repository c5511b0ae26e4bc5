/*
 * A string template is built from a model by parsing its argument expressions up front. Evaluating
 * it computes those expressions in a microflow's context and scope, then formats the template text
 * with the resulting values.
 */
package com.dravivo.integration.util

import scala.collection.JavaConverters._

import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.modules.microflowengine.MicroflowUtil.{formatMessage, translateMicroflowExpressionListToEvaluatedValueArray}
import com.dravivo.modules.microflowengine.microflow.Microflow

import com.dravivo.model.microflows.ModelStringTemplate

object StringTemplate {
  /** Create a string template for the given model. */
  def apply(template: ModelStringTemplate, parser: ExpressionParser) = {
    val expressions = template.getArguments.asScala map { argument =>
      argument.getExpression match {
        // An empty expression becomes a null entry rather than being parsed, which keeps later
        // arguments in their positions.
        case "" => null
        case _ => parser.parse(argument.getExpression)
      }
    }

    // The leading null shifts the arguments by one, so the first argument is at index 1 of the
    // list.
    new StringTemplate(template.getText, null :: expressions.toList)
  }
}

class StringTemplate(text: String, expressions: List[MxExpression]) {
  /** Evaluate the string template. */
  def evaluate(microflow: Microflow) = {
    val expressionValues = translateMicroflowExpressionListToEvaluatedValueArray(microflow.getContext, microflow.getScope.getVariables, expressions.asJava)
    formatMessage(text, expressionValues: _*)
  }
}
