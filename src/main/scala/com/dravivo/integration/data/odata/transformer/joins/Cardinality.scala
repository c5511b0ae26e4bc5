/*
 * Turns a remote model association, seen from the entity named `from`, into a to-many or to-single
 * reference that carries that direction's association name.
 */
package com.dravivo.integration.data.odata.transformer.joins

import com.dravivo.integration.data.odata.transformer.RemoteModelAssociationType

private [joins] object Cardinality {

  def apply(modelAssociationType: RemoteModelAssociationType, from: String): Association = {
    import com.dravivo.datastorage.model.Association._

    val isFromParent = (modelAssociationType.parent.name == from)

    val associationName = if (isFromParent)
      modelAssociationType.fromParent
    else
      modelAssociationType.fromChild

    modelAssociationType.definedCardinality match {
      case _: ManyToMany =>
        RefToMany(associationName)
      // Only the child side reaches this case; seen from the parent, OneToMany falls through to
      // the default, which gives a single reference named fromParent.
      case _: OneToMany if (from != modelAssociationType.parent.name) =>
        RefToMany(modelAssociationType.fromChild)
      case _: OneToOne =>
        RefToSingle(associationName)
      case _ =>
        RefToSingle(modelAssociationType.fromParent)
    }
  }
}
