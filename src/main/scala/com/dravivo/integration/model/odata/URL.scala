/*
 * Node that wraps a raw string value as an expression; no parsing or checking happens here.
 */
package com.dravivo.integration.model.odata

case class URL(value: String) extends Expression
