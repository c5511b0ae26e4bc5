package com.dravivo.integration.model.mappings

import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType
import com.dravivo.modelstorage.{ModelElement, ModelProperty}

import scala.collection.JavaConversions._
import java.util._

/**
 * A leaf of the mapping tree with no children of its own. Its flags read false and its strings
 * read null until set.
 */
abstract class ModelValueMappingElementImpl(id: UUID, container: ModelElement) extends ModelMappingElementImpl(id, container) with ModelMappingElement with ModelValueMappingElement {

  def this(container: ModelElement) = this(null, container)

  @ModelProperty(name = "XmlType")
  protected var xmlType: String = _

  @ModelProperty(name = "IsKey")
  protected var isKey: Boolean = _

  @ModelProperty(name = "IsXmlAttribute")
  protected var isXmlAttribute: Boolean = _

  @ModelProperty(name = "XmlPrimitiveType")
  protected var xmlPrimitiveType: ModelXmlPrimitiveType = _

  @ModelProperty(name = "IsContent")
  protected var isContent: Boolean = _

  /**
   * Attribute and Converter are held as plain strings and stay null when no value was set.
   */
  @ModelProperty(name = "Attribute")
  protected var attribute: String = _

  @ModelProperty(name = "Converter")
  protected var converter: String = _

  override def getXmlType: String = xmlType

  override def getIsKey: Boolean = isKey

  override def getIsXmlAttribute: Boolean = isXmlAttribute

  override def getXmlPrimitiveType: ModelXmlPrimitiveType = xmlPrimitiveType

  override def getIsContent: Boolean = isContent

  override def getAttribute: String = attribute

  override def getConverter: String = converter
}
