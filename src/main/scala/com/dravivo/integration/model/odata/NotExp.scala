/*
 * Single-operand node that wraps one expression under the operator string "!".
 */
package com.dravivo.integration.model.odata

case class NotExp(exp: Expression) extends UnaryExpression("!")
