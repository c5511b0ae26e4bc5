/*
 * Base for two-operand nodes: it fixes the operator text, and case-class fields named left and
 * right supply the operands.
 */
package com.dravivo.integration.model.odata

abstract class BinaryExpression(val op: String) extends Expression {
  def left: Expression
  def right: Expression
}
