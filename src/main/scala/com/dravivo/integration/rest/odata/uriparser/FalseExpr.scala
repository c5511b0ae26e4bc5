/*
 * Constant Expression case class with no fields; all instances compare equal and hash alike.
 */
package com.dravivo.integration.rest.odata.uriparser

import com.dravivo.integration.model.odata.Expression

case class FalseExpr() extends Expression
