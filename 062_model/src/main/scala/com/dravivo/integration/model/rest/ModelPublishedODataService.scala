package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage._

/**
 * A published OData service document; its path is relative to the application root. The
 * authentication microflow is a qualified name, null for none.
 */
case class ModelPublishedODataService(id: UUID,
                                     @ModelProperty(name = "Name") name: String,
                                     @ModelProperty(name = "QualifiedName") qualifiedName: String,
                                     @ModelProperty(name = "Path") path: String,
                                     @ModelProperty(name = "AuthenticationMicroflow") authenticationMicroflow: String,
                                     container: LazyContainer)
  extends ModelDocument {
  def getPath: String = path
}

object ModelPublishedODataService {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPublishedODataService =
    new ModelPublishedODataService(id, data("Name"), data("QualifiedName"), data("Path"), data("AuthenticationMicroflow"), container)
}
