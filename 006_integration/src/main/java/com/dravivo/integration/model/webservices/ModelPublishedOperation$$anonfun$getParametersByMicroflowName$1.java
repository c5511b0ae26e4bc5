/*
 * Function object that pairs each published parameter with the name returned by its
 * getMicroflowParameter, giving lookup entries keyed by microflow parameter rather than by element
 * name.
 */
package com.dravivo.integration.model.webservices;

import scala.Predef;
import scala.Predef$;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

public final class ModelPublishedOperation$$anonfun$getParametersByMicroflowName$1 extends AbstractFunction1<ModelPublishedParameter, Tuple2<String, ModelPublishedParameter>> implements Serializable {
   public static final long serialVersionUID = 0L;

   @Override
   public final Tuple2<String, ModelPublishedParameter> apply(ModelPublishedParameter param) {
      // Scala's key -> value on the microflow parameter name. Parameters sharing that name yield
      // pairs with equal keys, so collecting them into a map keeps only one.
      return Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc(param.getMicroflowParameter()), param);
   }

   public ModelPublishedOperation$$anonfun$getParametersByMicroflowName$1(ModelPublishedOperation operation) {
   }
}
