package com.dravivo.integration.model.exportmappings

import java.util.UUID

import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage._

/**
 * An export mapping document.
 */
case class ModelExportMapping(id: UUID,
                              @ModelProperty(name = "Name") name: String,
                              @ModelProperty(name = "QualifiedName") qualifiedName: String,
                              container: LazyContainer)
  extends ModelDocument {
  /**
   * Declaration only, for the request parts of a web service call built with export mappings: the
   * mapping elements come with issue 3's mapping model, which replaces this.
   */
  def getRootMappingElements: java.util.List[ModelExportMapping.RootMappingElement] =
    throw new com.dravivo.systemwideinterfaces.DravivoRuntimeException("Export with mappings is not in this build yet")
}

object ModelExportMapping {
  trait RootMappingElement {
    def getXmlPath: String
  }


  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelExportMapping =
    new ModelExportMapping(id, data("Name"), data("QualifiedName"), container)
}

/**
 * Declaration only, for the implicit export mapping of a REST operation's body: the mapping
 * elements (with their children) come with issue 3's mapping model, which replaces this.
 */
class ModelExportObjectMappingElement(id: UUID, container: ModelElement) extends ModelElementImpl(id, container)
