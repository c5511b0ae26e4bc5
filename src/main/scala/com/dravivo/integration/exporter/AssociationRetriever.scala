/*
 * Wraps optional export root values as an association lookup: a list or single-object value
 * becomes the root list for DeepAssociationRetriever, and any other value gives no roots, so
 * associations resolve to empty lists.
 */
package com.dravivo.integration.exporter

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.value.{ListValue, DravivoValue, ObjectValue}
import com.dravivo.integration.model.mappings.ModelObjectMappingElement
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.jdk.CollectionConverters.ListHasAsScala

object AssociationRetriever {
  type AssociationRetriever = ModelObjectMappingElement => IDravivoObject => List[IDravivoObject]

  /**
   * Map.empty fits this function type because Scala's Map is a function from key to value, but
   * applying it to any mapping throws NoSuchElementException.
   */
  def empty: AssociationRetriever = Map.empty

  def apply(
      core: InternalCore,
      context: IContext,
      rootMapping: ModelObjectMappingElement,
      rootObjects: Option[DravivoValue]
  ): AssociationRetriever = {
    val list = rootObjects match {
      case Some(value: ListValue)   => value.value.asScala.toList
      case Some(value: ObjectValue) => List(value.value)
      case _                        => Nil
    }
    // Constructing the retriever builds the retrievers for every mapping level up front.
    val retriever = new DeepAssociationRetriever(core, context, rootMapping, list)
    mapping => retriever.retrieve(mapping)
  }
}
