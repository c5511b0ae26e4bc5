/*
 * Declares FalseExpr, a final Expression node with no fields, so all its instances are equal.
 */
package com.dravivo.integration.model.odata

final case class FalseExpr() extends Expression
