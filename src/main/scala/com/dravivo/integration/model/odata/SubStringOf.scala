/*
 * Pairs Expressions under "substringof" with part first, so left is part, unlike StartsWith.
 */
package com.dravivo.integration.model.odata

case class SubStringOf(part: Expression, whole: Expression) extends BinaryExpression("substringof") {
	def left: Expression = part
	def right: Expression = whole
}
