/*
 * Function object that pairs each published operation with its name, so a versioned service's
 * operations can be collected into name-to-operation entries.
 */
package com.dravivo.integration.model.webservices;

import scala.Predef;
import scala.Predef$;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

public final class ModelVersionedService$$anonfun$getOperationsByName$1 extends AbstractFunction1<ModelPublishedOperation, Tuple2<String, ModelPublishedOperation>> implements Serializable {
   public static final long serialVersionUID = 0L;

   @Override
   public final Tuple2<String, ModelPublishedOperation> apply(ModelPublishedOperation operation) {
      // Scala's name -> operation. Operations that share a name give equal keys, so a map built
      // from these pairs keeps only one of them.
      return Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc(operation.getName()), operation);
   }

   public ModelVersionedService$$anonfun$getOperationsByName$1(ModelVersionedService service) {
   }
}
