package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage._

/**
 * A published REST service document; its path is relative to the application root.
 */
case class ModelPublishedRestService(id: UUID,
                                     @ModelProperty(name = "Name") name: String,
                                     @ModelProperty(name = "QualifiedName") qualifiedName: String,
                                     @ModelProperty(name = "Path") path: String,
                                     container: LazyContainer)
  extends ModelDocument {
  def getPath: String = path
}

object ModelPublishedRestService {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPublishedRestService =
    new ModelPublishedRestService(id, data("Name"), data("QualifiedName"), data("Path"), container)
}
