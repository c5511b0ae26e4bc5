/*
 * Rewrites a QueryDef by running its queries through a tree transform that swaps each ValueExpr
 * for a Literal carrying the same value. As a QueryDef => QueryDef function, it can be passed
 * wherever such a rewrite step is expected.
 */
package com.dravivo.integration.data.odata.transformer

import com.dravivo.datastorage.query.expressions.{Literal, ValueExpr}
import com.dravivo.datastorage.query.plans.Query
import com.dravivo.datastorage.query.QueryDef

case class ValueExprToLiteral() extends (QueryDef => QueryDef) {

  override def apply(queryDef: QueryDef): QueryDef = queryDef.transform(transform)

  private def transform(query: Query): Query = {
    query.transform() {
      // Only ValueExpr nodes match this case.
      case ValueExpr(value) => {
        Literal(value)
      }
    }
  }
}
