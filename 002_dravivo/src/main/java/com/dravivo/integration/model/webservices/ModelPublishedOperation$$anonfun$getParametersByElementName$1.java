/*
 * Function that turns one published parameter into a pair keyed by its element name, so a
 * collection of parameters can yield (element name, parameter) entries.
 */
package com.dravivo.integration.model.webservices;

import scala.Predef;
import scala.Predef$;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

public final class ModelPublishedOperation$$anonfun$getParametersByElementName$1
extends AbstractFunction1<ModelPublishedParameter, Tuple2<String, ModelPublishedParameter>>
implements Serializable {
  public ModelPublishedOperation$$anonfun$getParametersByElementName$1(ModelPublishedOperation $outer) {
  }

  @Override
public final Tuple2<String, ModelPublishedParameter> apply(ModelPublishedParameter toMapValue) {


    Predef.ArrowAssoc$ arrowAssoc = Predef.ArrowAssoc$.MODULE$;
    Predef$ predef = Predef$.MODULE$;
    String key = predef.ArrowAssoc(toMapValue.getElementName());
    // The arrow extension builds Tuple2(key, value), the same as writing name -> parameter.
    Tuple2<String, ModelPublishedParameter> pair = arrowAssoc.$minus$greater$extension(key, toMapValue);
    return pair;
  }
}
