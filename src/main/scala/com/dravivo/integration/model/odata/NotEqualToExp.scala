/*
 * Binary node with the operator string "!=", contrasting the left operand with the right.
 */
package com.dravivo.integration.model.odata

case class NotEqualToExp(left: Expression, right: Expression) extends BinaryExpression("!=")
