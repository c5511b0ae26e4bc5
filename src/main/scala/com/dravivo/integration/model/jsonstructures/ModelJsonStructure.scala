package com.dravivo.integration.model.jsonstructures

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage._

/**
 * A JSON structure document: the JSON snippet that JSON mappings are made from. A mapping that
 * names one maps JSON.
 */
case class ModelJsonStructure(id: UUID,
                              @ModelProperty(name = "Name") name: String,
                              @ModelProperty(name = "QualifiedName") qualifiedName: String,
                              @ModelProperty(name = "JsonSnippet") jsonSnippet: String,
                              container: LazyContainer)
  extends ModelDocument

object ModelJsonStructure {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelJsonStructure =
    new ModelJsonStructure(id, data("Name"), data("QualifiedName"), data("JsonSnippet"), container)
}
