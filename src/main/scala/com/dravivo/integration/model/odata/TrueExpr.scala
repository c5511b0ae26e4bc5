/*
 * Declares TrueExpr, a final Expression node with no fields, so every instance equals every other.
 */
package com.dravivo.integration.model.odata

final case class TrueExpr() extends Expression
