/*
 * Wraps an existing association type, passing every member through to it except reverse, and
 * carries two extra strings, fromParent and fromChild, alongside it.
 */
package com.dravivo.integration.data.odata.transformer

import java.util.UUID

import com.dravivo.datastorage.model.Association.Cardinality
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.model.Model.{ModelAssociationType, ModelEntityType}

case class RemoteModelAssociationType(model: Model.ModelAssociationType, fromParent: String, fromChild: String) extends ModelAssociationType {
  override def child: ModelEntityType = model.child

  override def definedLeft: ModelEntityType = model.definedLeft

  override def definedRight: ModelEntityType = model.definedRight

  override def definedCardinality: Cardinality = model.definedCardinality

  override def isReversed: Boolean = model.isReversed

  /**
   * Swapping fromChild and fromParent keeps each string tied to the same end once the association
   * is reversed; for example, (m, "a", "b").reverse gives (m.reverse, "b", "a").
   */
  override def reverse: ModelAssociationType = new RemoteModelAssociationType(model.reverse, fromChild, fromParent)

  override def id: UUID = model.id

  override def name: String = model.name

  override def parent: ModelEntityType = model.parent
}
