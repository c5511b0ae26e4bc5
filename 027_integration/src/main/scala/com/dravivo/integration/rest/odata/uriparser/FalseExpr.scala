package com.dravivo.integration.rest.odata.uriparser

/**
 * Never equal to TrueExpr(), while all FalseExpr() instances equal each other.
 */
case class FalseExpr() extends Expression
