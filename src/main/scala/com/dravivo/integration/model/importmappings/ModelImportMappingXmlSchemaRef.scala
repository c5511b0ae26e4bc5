/*
 * Holds an XML schema and an XSD root element name as strings, on top of the shared schema
 * reference supertype. Each field is registered under its ModelProperty name and stays null until
 * assigned.
 */
package com.dravivo.integration.model.importmappings

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelProperty}

class ModelImportMappingXmlSchemaRef(id: UUID, container: ModelElement) extends ModelImportMappingSchemaRef(id, container) {
  /**
   * Builds the element with a null id from just the container.
   */
  def this(container: ModelElement) = this(null, container)

  @ModelProperty(name = "XmlSchema")
  protected var xmlSchema: String = _
  @ModelProperty(name = "XsdRootElementName")
  protected var xsdRootElementName: String = _

  def getXmlSchema: String = xmlSchema

  def getXsdRootElementName: String = xsdRootElementName
}
