/*
 * Function that maps one published operation to a pair of its name and the operation, producing
 * (name, operation) entries from a collection of operations.
 */
package com.dravivo.integration.model.webservices;

import scala.Predef;
import scala.Predef$;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

public final class ModelVersionedService$$anonfun$getOperationsByName$1
extends AbstractFunction1<ModelPublishedOperation, Tuple2<String, ModelPublishedOperation>>
implements Serializable {
  public ModelVersionedService$$anonfun$getOperationsByName$1(ModelVersionedService $outer) {
  }

  @Override
public final Tuple2<String, ModelPublishedOperation> apply(ModelPublishedOperation toMapValue) {


    Predef.ArrowAssoc$ arrowAssoc = Predef.ArrowAssoc$.MODULE$;
    Predef$ predef = Predef$.MODULE$;
    String key = predef.ArrowAssoc(toMapValue.getName());
    // The extension call builds Tuple2(key, operation), the same as key -> operation.
    Tuple2<String, ModelPublishedOperation> pair = arrowAssoc.$minus$greater$extension(key, toMapValue);
    return pair;
  }
}
