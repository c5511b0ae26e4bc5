/*
 * Replaces anonymous parameters in a query definition with literals carrying each parameter's
 * value.
 */
package com.dravivo.integration.data.odata.transformer

import com.dravivo.datastorage.query._
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans.Select

/**
  * Rewrite parameters of a query to literals
  */
case class AnonymousParameterToLiteral() extends (QueryDef => QueryDef) {
  /**
   * Hands the Select-level rewrite below to QueryDef.transform.
   */
  override def apply(queryDef: QueryDef): QueryDef = queryDef.transform(transform)

  private def transform(query: Select) = query.transform {
    // Only AnonymousParameter nodes match this partial function.
    case p: AnonymousParameter =>
      new Literal(p.value)
  }
}
