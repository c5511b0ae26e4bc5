package com.dravivo.integration.data.odata

import com.dravivo.datastorage.handler.steps.Transformer
import com.dravivo.datastorage.oqltree.queryplans.QueryPlan
import com.dravivo.datastorage.oqltree.transformations.Transformations
import com.dravivo.datastorage.oqltree.transformations.Transformations.ContextHas
import com.dravivo.datastorage.query.expressions.{AnonymousParameter, BinaryComparison}
import com.dravivo.datastorage.query.plans.QueryExpr
import com.dravivo.datastorage.query.resolved.ResolvedAttribute

/**
  * A transformer implementation used to map all ID filter parameters using the given mapping function.
  */
case class DravivoIdentifierTransformer(mapping: Long => Long) extends Transformer {

  // Extracts the member name of the attribute on either side of a binary comparison.
  object BinaryComparison {
    def unapply(arg: BinaryComparison): Option[String] = (arg.left, arg.right) match {
      // When both sides are attributes, the left one's name is used.
      case (attribute: ResolvedAttribute, _) => Some(attribute.member.name)
      case (_, attribute: ResolvedAttribute) => Some(attribute.member.name)
      case _ => None
    }
  }

  private val binaryPredicateContext: ContextHas = new ContextHas({
    case BinaryComparison("ID") => true
  })

  override def transform[A <: QueryExpr](a: A): A =
    // The input must be a QueryPlan, otherwise the cast throws ClassCastException.
    a.asInstanceOf[QueryPlan].transform()
      .downWithContext {
        // Only Long-valued anonymous parameters found inside a comparison on "ID" are rewritten;
        // other parameters keep their values, and the data type is carried over unchanged.
        case Transformations.In(AnonymousParameter(id: Long, dataType), binaryPredicateContext()) =>
          new AnonymousParameter(mapping(id), dataType)
      }.asInstanceOf[A]

}
