/*
 * Maps a remote association, seen from one end, to the reference name to follow and to whether
 * that reference leads to many rows or to one.
 */
package com.dravivo.integration.data.odata.transformer.subquery

import com.dravivo.datastorage.model.Association._
import com.dravivo.integration.data.odata.transformer.RemoteModelAssociationType

sealed private[subquery] trait Association {
  val name: String
}

final private[subquery] case class RefToMany(name: String) extends Association
final private[subquery] case class RefToSingle(name: String) extends Association

private[subquery] object Cardinality {

  def apply(modelAssociationType: RemoteModelAssociationType, from: String): Association = {
    // Starting from the parent gives the fromParent name, and starting from any other entity gives
    // the fromChild name.
    val associationName = if (from == modelAssociationType.parent.name) {
      modelAssociationType.fromParent
    } else {
      modelAssociationType.fromChild
    }
    modelAssociationType.definedCardinality() match {
      case _: ManyToMany => RefToMany(associationName)
      case _: OneToOne => RefToSingle(associationName)
      // One-to-many from the child side gives many. Every other remaining case, including
      // one-to-many from the parent, gives a single reference named fromParent.
      case _: OneToMany if from != modelAssociationType.parent.name => RefToMany(modelAssociationType.fromChild)
      case _ => RefToSingle(modelAssociationType.fromParent)
    }
  }

}
