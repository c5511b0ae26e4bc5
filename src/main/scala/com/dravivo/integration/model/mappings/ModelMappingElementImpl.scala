package com.dravivo.integration.model.mappings

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

import java.util._

/**
 * Fields are filled through their ModelProperty names and start at JVM defaults until set: 0 for
 * counts, false for flags, null for paths; the element type starts as UNDEFINED.
 */
class ModelMappingElementImpl(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) with ModelMappingElement {
  
  /**
   * Passes a null id and leaves its handling to ModelElementImpl.
   */
  def this(container: ModelElement) = this(null, container)
   
  @ModelProperty(name = "ElementType")
  var elementType: ModelElementType = ModelElementType.UNDEFINED
  
  @ModelProperty(name = "MinOccurs")
  var minOccurs: Int = _
    
  @ModelProperty(name = "MaxOccurs")
  var maxOccurs: Int = _
    
  @ModelProperty(name = "Nillable")
  var nillable: Boolean = _
    
  @ModelProperty(name = "OccursMoreThanOnce")
  protected var occursMoreThanOnce: Boolean = _
    
  @ModelProperty(name = "Path")
  protected var path: String = _

  @ModelProperty(name = "JsonPath")
  protected var jsonPath: String = _
    
  override def getElementType: ModelElementType = elementType
  
  override def getMinOccurs: Int = minOccurs

  override def getMaxOccurs: Int = maxOccurs

  override def getNillable: Boolean = nillable

  override def getOccursMoreThanOnce: Boolean = occursMoreThanOnce

  override def getPath: String = path

  override def getJsonPath: String = jsonPath
}
