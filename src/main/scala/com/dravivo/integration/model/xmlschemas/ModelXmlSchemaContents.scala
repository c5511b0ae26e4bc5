/*
 * Pairs a schema location with its text contents, both stored as ModelProperty fields.
 * SchemaLocationResolver reads the two getters to build its lookup map.
 */
package com.dravivo.integration.model.xmlschemas;

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

class ModelXmlSchemaContents(id: UUID, element: ModelElement) extends ModelElementImpl(id, element) {
  def this(element: ModelElement) = this(null, element)

    @ModelProperty(name = "Location")
    var location: String = _

    @ModelProperty(name = "Contents")
    var contents: String = _

    def getLocation = location
    def getContents = contents
}
