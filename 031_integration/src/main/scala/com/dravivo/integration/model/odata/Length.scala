/*
 * Wraps one Expression in a UnaryExpression tagged with the name "length".
 */
package com.dravivo.integration.model.odata

case class Length(exp: Expression) extends UnaryExpression("length")
