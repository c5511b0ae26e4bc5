/*
 * Function that maps one data member to a pair of its element name and the member itself,
 * producing (element name, member) entries from a collection of data members.
 */
package com.dravivo.integration.model.webservices;

import scala.Predef;
import scala.Predef$;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

public final class ModelPublishedParameter$$anonfun$getDataMembersByElementName$1
extends AbstractFunction1<ModelDataMember, Tuple2<String, ModelDataMember>>
implements Serializable {
  public ModelPublishedParameter$$anonfun$getDataMembersByElementName$1(ModelPublishedParameter $outer) {
  }

  @Override
public final Tuple2<String, ModelDataMember> apply(ModelDataMember toMapValue) {


    Predef.ArrowAssoc$ arrowAssoc = Predef.ArrowAssoc$.MODULE$;
    Predef$ predef = Predef$.MODULE$;
    String key = predef.ArrowAssoc(toMapValue.getElementName());
    // The extension call builds Tuple2(key, member), the same as key -> member.
    Tuple2<String, ModelDataMember> pair = arrowAssoc.$minus$greater$extension(key, toMapValue);
    return pair;
  }
}
