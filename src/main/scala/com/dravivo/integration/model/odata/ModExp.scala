/*
 * Binary node that pairs left and right operands under the "%" operator string.
 */
package com.dravivo.integration.model.odata

case class ModExp(left: Expression, right: Expression) extends BinaryExpression("%")
