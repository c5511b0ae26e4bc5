/*
 * Function that turns one published parameter into a pair keyed by its microflow parameter name
 * rather than its element name, giving (microflow parameter, parameter) entries.
 */
package com.dravivo.integration.model.webservices;

import scala.Predef;
import scala.Predef$;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

public final class ModelPublishedOperation$$anonfun$getParametersByMicroflowName$1
extends AbstractFunction1<ModelPublishedParameter, Tuple2<String, ModelPublishedParameter>>
implements Serializable {
  public ModelPublishedOperation$$anonfun$getParametersByMicroflowName$1(ModelPublishedOperation $outer) {
  }

  @Override
public final Tuple2<String, ModelPublishedParameter> apply(ModelPublishedParameter toMapValue) {


    Predef.ArrowAssoc$ arrowAssoc = Predef.ArrowAssoc$.MODULE$;
    Predef$ predef = Predef$.MODULE$;
    // ArrowAssoc returns the key unchanged, and the following extension call pairs it with the
    // parameter in a Tuple2.
    String key = predef.ArrowAssoc(toMapValue.getMicroflowParameter());
    Tuple2<String, ModelPublishedParameter> pair = arrowAssoc.$minus$greater$extension(key, toMapValue);
    return pair;
  }
}
