/*
 * Wraps one Expression in a UnaryExpression tagged with the name "month".
 */
package com.dravivo.integration.model.odata

case class Month(exp: Expression) extends UnaryExpression("month")
