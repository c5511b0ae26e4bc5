/*
 * Function object that pairs each data member with its element name, so a parameter's data members
 * can be collected into element-name-to-member entries.
 */
package com.dravivo.integration.model.webservices;

import scala.Predef;
import scala.Predef$;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

public final class ModelPublishedParameter$$anonfun$getDataMembersByElementName$1 extends AbstractFunction1<ModelDataMember, Tuple2<String, ModelDataMember>> implements Serializable {
   public static final long serialVersionUID = 0L;

   @Override
   public final Tuple2<String, ModelDataMember> apply(ModelDataMember member) {
      // Scala's name -> member. Members with equal element names produce equal keys, so any map
      // built from these pairs holds only one of them.
      return Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc(member.getElementName()), member);
   }

   public ModelPublishedParameter$$anonfun$getDataMembersByElementName$1(ModelPublishedParameter parameter) {
   }
}
