/*
 * Wraps one Expression in a UnaryExpression tagged with the name "hour".
 */
package com.dravivo.integration.model.odata

case class Hour(exp: Expression) extends UnaryExpression("hour")
