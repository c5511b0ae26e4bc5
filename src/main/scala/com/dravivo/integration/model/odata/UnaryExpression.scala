/*
 * Base for one-operand nodes: it fixes the operator text, and a case-class field named exp
 * supplies the operand.
 */
package com.dravivo.integration.model.odata

abstract class UnaryExpression(val op: String) extends Expression {
  def exp: Expression
}
