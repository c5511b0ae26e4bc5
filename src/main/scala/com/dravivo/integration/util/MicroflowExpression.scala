/*
 * Evaluates an expression string against a microflow's current context and scope variables,
 * returning the result as a caller-chosen type; the companion apply only constructs the evaluator.
 */
package com.dravivo.integration.util

import com.dravivo.basis.component.LocalComponent
import com.dravivo.languages.LanguageParser
import com.dravivo.modules.microflowengine.microflow.Microflow

object MicroflowExpression {
  def apply(component: LocalComponent, microflow: Microflow, locationExpression: String) = new MicroflowExpression(component, microflow, locationExpression)
}

class MicroflowExpression(component: LocalComponent, microflow: Microflow, locationExpression: String) {

  /**
   * Reads context and scope and reparses the expression on every call, so each evaluation sees the
   * microflow's state at that moment.
   */
  def evaluate[T](): T = {
    val executionContext = microflow.getContext
    val scopeVariables = microflow.getScopeVariables
    val expression = LanguageParser.parseMxExpression(component, locationExpression)
    // The cast to an erased T is unchecked, so a type mismatch fails where the caller uses the
    // value, not here.
    expression.evaluate(executionContext, scopeVariables).asInstanceOf[T]
  }

}
