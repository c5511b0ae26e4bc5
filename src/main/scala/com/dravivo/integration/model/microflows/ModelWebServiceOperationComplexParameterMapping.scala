/*
 * Describes one parameter of a web service operation in a complex request. It holds the parameter
 * name, an argument and a mapping with its variable name as strings. It also holds an XML
 * primitive type and flags for checked, nillable and optional. ModelComplexRequestHandling keeps a
 * list of these mappings.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType
import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

class ModelWebServiceOperationComplexParameterMapping(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) {
  def this(container: ModelElement) = this(null, container)

  @ModelProperty(name = "IsChecked")
  protected var isChecked: Boolean = _

  @ModelProperty(name = "ParameterName")
  protected var parameterName: String = _

  @ModelProperty(name = "Argument")
  protected var argument: String = _

  @ModelProperty(name = "XmlPrimitiveType")
  protected var xmlPrimitiveType: ModelXmlPrimitiveType = _

  @ModelProperty(name = "Mapping")
  protected var mapping: String = _

  @ModelProperty(name = "MappingVariableName")
  protected var mappingVariableName: String = _

  @ModelProperty(name = "Nillable")
  protected var nillable: Boolean = _

  @ModelProperty(name = "IsOptional")
  protected var isOptional: Boolean = _

  def getIsChecked: Boolean = isChecked

  def getParameterName: String = parameterName

  def getArgument: String = argument

  def getXmlPrimitiveType: ModelXmlPrimitiveType = xmlPrimitiveType

  def getMapping: String = mapping

  def getMappingVariableName: String = mappingVariableName

  def getNillable: Boolean = nillable

  def getIsOptional: Boolean = isOptional
}
