/*
 * Holds a WSDL file, service name and operation name as strings, on top of the shared schema
 * reference supertype. Each field is registered under its ModelProperty name and stays null until
 * something outside this class assigns it. Callers read the fields only through the getters.
 */
package com.dravivo.integration.model.importmappings

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelProperty}

class ModelImportMappingWsdlRef(id: UUID, container: ModelElement) extends ModelImportMappingSchemaRef(id, container) {
  /**
   * Builds the element with a null id, so only the container is supplied.
   */
  def this(container: ModelElement) = this(null, container)

  @ModelProperty(name = "WsdlFile")
  protected var wsdlFile: String = _

  @ModelProperty(name = "ServiceName")
  protected var serviceName: String = _

  @ModelProperty(name = "OperationName")
  protected var operationName: String = _

  def getWsdlFile: String = wsdlFile

  def getServiceName: String = serviceName

  def getOperationName: String = operationName
}
