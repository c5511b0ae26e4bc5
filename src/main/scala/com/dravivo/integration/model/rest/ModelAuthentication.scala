/*
 * Builds an authentication document from stored model data by reading its Name and QualifiedName
 * values. It keeps the id and the lazily resolved container unchanged, with lookup keys matching
 * each field's @ModelProperty name.
 */
package com.dravivo.integration.model.rest

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import java.util.UUID

object ModelAuthentication {
  def apply(
    id: UUID,
    container: LazyContainer,
    data: ModelData
  ): ModelAuthentication = {
    ModelAuthentication(id, data("Name"), data("QualifiedName"), container)
  }
}

case class ModelAuthentication(
  id: UUID,
  @ModelProperty(name = "Name")
  name: String,
  @ModelProperty(name = "QualifiedName")
  qualifiedName: String,
  container: LazyContainer
) extends ModelDocument
