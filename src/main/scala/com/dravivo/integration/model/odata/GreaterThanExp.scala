/*
 * Binary node that carries the ">" operator between its left and right operands.
 */
package com.dravivo.integration.model.odata

case class GreaterThanExp(left: Expression, right: Expression) extends BinaryExpression(">")
