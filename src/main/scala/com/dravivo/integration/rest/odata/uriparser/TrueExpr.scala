/*
 * Expression case class with no fields, so a pattern match on TrueExpr() has nothing to bind.
 */
package com.dravivo.integration.rest.odata.uriparser

import com.dravivo.integration.model.odata.Expression

case class TrueExpr() extends Expression
