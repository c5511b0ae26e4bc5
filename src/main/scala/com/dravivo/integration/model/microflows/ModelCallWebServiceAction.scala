/*
 * Microflow action for a web service call. It holds the HTTP configuration, separate handling for
 * request headers and request body, and the result handling. It also holds the imported service,
 * service name, operation name and location as strings. All of these stay null until assigned and
 * are read only through the getters.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

/**
 * Mixes in ModelMicroflowAction, so it can serve wherever the microflow model expects an action.
 */
class ModelCallWebServiceAction(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) with ModelMicroflowAction {
  def this(container: ModelElement) = this(null, container)

  @ModelProperty(name = "HttpConfiguration")
  protected var httpConfiguration: ModelHttpConfiguration = _
  /**
   * Header and body handling share the ModelRequestHandling type, so either one can hold a
   * ModelComplexRequestHandling or another implementation.
   */
  @ModelProperty(name = "RequestHeaderHandling")
  protected var requestHeaderHandling: ModelRequestHandling = _
  @ModelProperty(name = "RequestBodyHandling")
  protected var requestBodyHandling: ModelRequestHandling = _
  @ModelProperty(name = "NewResultHandling")
  protected var newResultHandling: ModelResultHandling = _
  @ModelProperty(name = "ImportedService")
  protected var importedService: String = _
  @ModelProperty(name = "ServiceName")
  protected var serviceName: String = _
  @ModelProperty(name = "OperationName")
  protected var operationName: String = _
  @ModelProperty(name = "Location")
  protected var location: String = _

  def getHttpConfiguration: ModelHttpConfiguration = httpConfiguration

  def getRequestHeaderHandling: ModelRequestHandling = requestHeaderHandling

  def getRequestBodyHandling: ModelRequestHandling = requestBodyHandling

  def getNewResultHandling: ModelResultHandling = newResultHandling

  def getImportedService: String = importedService

  def getServiceName: String = serviceName

  def getOperationName: String = operationName

  def getLocation: String = location
}
