/*
 * Wraps one Expression in a UnaryExpression tagged with the name "day".
 */
package com.dravivo.integration.model.odata

case class Day(exp: Expression) extends UnaryExpression("day")
