package com.dravivo.integration.model.mappings

import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType
import com.dravivo.modelstorage.{ModelElement, ModelProperty}

import java.util._

/**
 * A leaf of the mapping tree with no children of its own. Its flags read false until set.
 */
class ModelValueMappingElementImpl(id: UUID, container: ModelElement) extends ModelMappingElementImpl(id, container) with ModelMappingElement with ModelValueMappingElement {

  def this(container: ModelElement) = this(null, container)

  @ModelProperty(name = "XmlType")
  protected var xmlType: String = _

  @ModelProperty(name = "IsKey")
  var isKey: Boolean = _

  @ModelProperty(name = "IsXmlAttribute")
  var isXmlAttribute: Boolean = _

  @ModelProperty(name = "XmlPrimitiveType")
  var xmlPrimitiveType: ModelXmlPrimitiveType = ModelXmlPrimitiveType.STRING

  @ModelProperty(name = "IsContent")
  var isContent: Boolean = _

  /**
   * Attribute and Converter are held as plain strings and stay empty when no value was set; the
   * digits stay -1 (no limit).
   */
  @ModelProperty(name = "Attribute")
  var attribute: String = ""

  @ModelProperty(name = "Converter")
  var converter: String = ""

  @ModelProperty(name = "FractionDigits")
  var fractionDigits: Int = -1

  @ModelProperty(name = "TotalDigits")
  var totalDigits: Int = -1

  override def getXmlType: String = xmlType

  override def getIsKey: Boolean = isKey

  override def getIsXmlAttribute: Boolean = isXmlAttribute

  override def getXmlPrimitiveType: ModelXmlPrimitiveType = xmlPrimitiveType

  override def getIsContent: Boolean = isContent

  override def getAttribute: String = attribute

  override def getConverter: String = converter
}
