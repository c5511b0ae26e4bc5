/*
 * Wraps one Expression in a UnaryExpression tagged with the name "second".
 */
package com.dravivo.integration.model.odata

case class Second(exp: Expression) extends UnaryExpression("second")
