/*
 * Node that applies a base expression to an ordered sequence of argument expressions.
 */
package com.dravivo.integration.model.odata

case class CallExp(base: Expression, args: Seq[Expression]) extends Expression
