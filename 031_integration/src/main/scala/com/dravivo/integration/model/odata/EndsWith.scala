/*
 * Pairs two Expressions under "endswith", exposing whole as left and part as right.
 */
package com.dravivo.integration.model.odata

case class EndsWith(whole: Expression, part: Expression) extends BinaryExpression("endswith") {
	def left: Expression = whole
	def right: Expression = part
}
