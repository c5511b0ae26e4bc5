/*
 * Function object that turns a published parameter into a two-element pair of its element name and
 * the parameter itself, so a collection of parameters can be turned into name-to-parameter
 * entries.
 */
package com.dravivo.integration.model.webservices;

import scala.Predef;
import scala.Predef$;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

public final class ModelPublishedOperation$$anonfun$getParametersByElementName$1 extends AbstractFunction1<ModelPublishedParameter, Tuple2<String, ModelPublishedParameter>> implements Serializable {
   public static final long serialVersionUID = 0L;

   @Override
   public final Tuple2<String, ModelPublishedParameter> apply(ModelPublishedParameter param) {
      // This is Scala's name -> param. Two parameters with the same element name give two pairs
      // with equal keys, and which one survives depends on how the caller collects them.
      return Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc(param.getElementName()), param);
   }

   public ModelPublishedOperation$$anonfun$getParametersByElementName$1(ModelPublishedOperation operation) {
   }
}
