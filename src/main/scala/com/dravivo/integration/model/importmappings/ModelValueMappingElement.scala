/*
 * Leaf of the mapping tree: it holds an XML type, an attribute name and a converter name as
 * strings. Three flags mark whether the value is an XML attribute, the content or a key.
 */
package com.dravivo.integration.model.importmappings

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelProperty}

class ModelValueMappingElement(id: UUID, container: ModelElement) extends ModelMappingElement(id, container) {
  def this(container: ModelElement) = this(null, container)

  @ModelProperty(name = "XmlType")
  protected var xmlType: String = _

  /**
   * These three flags default to false when unset, so a fresh element reads as a non-attribute,
   * non-content, non-key value.
   */
  @ModelProperty(name = "IsXmlAttribute")
  protected var isXmlAttribute: Boolean = _

  @ModelProperty(name = "IsContent")
  protected var isContent: Boolean = _

  @ModelProperty(name = "Attribute")
  protected var attribute: String = _

  @ModelProperty(name = "IsKey")
  protected var isKey: Boolean = _

  @ModelProperty(name = "Converter")
  protected var converter: String = _

  def getXmlType: String = xmlType

  def getIsXmlAttribute: Boolean = isXmlAttribute

  def getIsContent: Boolean = isContent

  def getAttribute: String = attribute

  def getIsKey: Boolean = isKey

  def getConverter: String = converter
}
