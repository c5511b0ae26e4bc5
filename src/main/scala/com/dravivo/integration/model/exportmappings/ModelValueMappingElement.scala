/*
 * A leaf value of an export mapping: the attribute it maps, its XML type and primitive type,
 * whether it is written as an XML attribute or as content, and a converter name. Storage fills
 * every field, and this class only reads them.
 */
package com.dravivo.integration.model.exportmappings

import java.util.UUID

import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType
import com.dravivo.modelstorage.{ModelElement, ModelProperty}

class ModelValueMappingElement(id: UUID, container: ModelElement) extends ModelNamedMappingElement(id, container)  {
  def this(container: ModelElement) = this(null, container)

  @ModelProperty(name = "XmlType")
  protected var xmlType: String = _

  @ModelProperty(name = "XmlPrimitiveType")
  protected var xmlPrimitiveType: ModelXmlPrimitiveType = _

  /**
   * Both flags stay false when storage leaves them unset, as Boolean vars initialised with _.
   */
  @ModelProperty(name = "IsXmlAttribute")
  protected var isXmlAttribute: Boolean = _

  @ModelProperty(name = "IsContent")
  protected var isContent: Boolean = _

  @ModelProperty(name = "Attribute")
  protected var attribute: String = _

  @ModelProperty(name = "Converter")
  protected var converter: String = _

  def getXmlType: String = xmlType

  def getXmlPrimitiveType: ModelXmlPrimitiveType = xmlPrimitiveType

  def getIsXmlAttribute: Boolean = isXmlAttribute

  def getIsContent: Boolean = isContent

  def getAttribute: String = attribute

  def getConverter: String = converter
}
