/*
 * Wraps one Expression in a UnaryExpression tagged with the name "year".
 */
package com.dravivo.integration.model.odata

case class Year(exp: Expression) extends UnaryExpression("year")
