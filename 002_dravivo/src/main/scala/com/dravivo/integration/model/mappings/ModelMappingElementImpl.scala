package com.dravivo.integration.model.mappings

import com.dravivo.integration.model.integration.ModelElementType
import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

import scala.collection.JavaConversions._
import java.util._

/**
 * Fields are filled through their ModelProperty names and start at JVM defaults until set: 0 for
 * counts, false for flags, null for references.
 */
abstract class ModelMappingElementImpl(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) with ModelMappingElement {
  
  /**
   * Passes a null id and leaves its handling to ModelElementImpl.
   */
  def this(container: ModelElement) = this(null, container)
   
  @ModelProperty(name = "ElementType")
  protected var elementType: ModelElementType = _
  
  @ModelProperty(name = "MinOccurs")
  protected var minOccurs: Int = _
    
  @ModelProperty(name = "MaxOccurs")
  protected var maxOccurs: Int = _
    
  @ModelProperty(name = "Nillable")
  protected var nillable: Boolean = _
    
  @ModelProperty(name = "OccursMoreThanOnce")
  protected var occursMoreThanOnce: Boolean = _
    
  @ModelProperty(name = "Path")
  protected var path: String = _
    
  override def getElementType: ModelElementType = elementType
  
  override def getMinOccurs: Int = minOccurs

  override def getMaxOccurs: Int = maxOccurs

  override def getNillable: Boolean = nillable

  override def getOccursMoreThanOnce: Boolean = occursMoreThanOnce

  override def getPath: String = path
}
