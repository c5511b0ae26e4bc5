/*
 * Pairs two Expressions under "startswith", exposing whole as left and part as right.
 */
package com.dravivo.integration.model.odata

case class StartsWith(whole: Expression, part: Expression) extends BinaryExpression("startswith") {
	def left: Expression = whole
	def right: Expression = part
}
