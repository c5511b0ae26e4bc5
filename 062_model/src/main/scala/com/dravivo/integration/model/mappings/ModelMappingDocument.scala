package com.dravivo.integration.model.mappings

import com.dravivo.model.projects.ModelDocument

/**
 * An import or export mapping document, as far as the structure it maps from or to.
 */
trait ModelMappingDocument extends ModelDocument {
  def getXmlSchema: String
  def getJsonStructure: String
  def getImportedWebService: String
  def getMessageDefinition: String
}
