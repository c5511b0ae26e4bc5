/*
 * Binary node with the operator string "=", comparing the left operand with the right.
 */
package com.dravivo.integration.model.odata

case class EqualToExp(left: Expression, right: Expression) extends BinaryExpression("=")
