/*
 * Wraps one Expression in a UnaryExpression tagged with the name "minute".
 */
package com.dravivo.integration.model.odata

case class Minute(exp: Expression) extends UnaryExpression("minute")
