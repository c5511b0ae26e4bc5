package com.dravivo.integration.data.odata

import com.dravivo.datastorage.handler.steps.Transformer
import com.dravivo.datastorage.oqltree.queryplans.QueryPlan
import com.dravivo.datastorage.oqltree.transformations.Transformations.{In, AnyContext}
import com.dravivo.datastorage.query.expressions.{AnonymousParameter, Literal}
import com.dravivo.datastorage.query.plans.QueryExpr

object AnonymousParameterTransformer extends Transformer {

  // Replaces every anonymous parameter in the plan by a literal carrying its value and data type.
  def transform[A <: QueryExpr](a: A): A = {
    // Only QueryPlan inputs work here; any other QueryExpr fails this cast with a
    // ClassCastException before anything is transformed.
    a.asInstanceOf[QueryPlan].transform.downWithContext {
      case In(node: AnonymousParameter, AnyContext()) =>
        new Literal(node.value, node.dataType)
    }.asInstanceOf[A]
  }

}
