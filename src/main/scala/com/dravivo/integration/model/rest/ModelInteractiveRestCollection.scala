/*
 * Models a document that groups interactive REST operations under a name and a qualified name, as
 * a ModelDocument with a lazy container. The companion's apply builds it from ModelData, reading
 * the operations as one typed sequence.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage._

/**
 * The annotation's elementType names the sequence's element class, which the IndexedSeq type
 * argument alone does not carry at runtime because of erasure.
 */
case class ModelInteractiveRestCollection(id: UUID,
                                          @ModelProperty(name = "InteractiveRestOperations", elementType = classOf[ModelInteractiveRestOperation]) interactiveRestOperations: IndexedSeq[ModelInteractiveRestOperation],
                                          @ModelProperty(name = "Name") name: String,
                                          @ModelProperty(name = "QualifiedName") qualifiedName: String,
                                          container: LazyContainer)
  extends ModelDocument

object ModelInteractiveRestCollection {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelInteractiveRestCollection = {
    new ModelInteractiveRestCollection(
      id,
      data[IndexedSeq[ModelInteractiveRestOperation]]("InteractiveRestOperations"),
      data[String]("Name"),
      data[String]("QualifiedName"),
      container
    )
  }
}
