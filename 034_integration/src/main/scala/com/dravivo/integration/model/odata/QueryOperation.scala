/*
 * Query operations carry a string tag; an expand list holds its expand items.
 */
package com.dravivo.integration.model.odata

abstract class QueryOperation(val op: String) extends Expression

case class ExpandList(expandItems: Seq[ExpandItem]) extends QueryOperation("expand")
