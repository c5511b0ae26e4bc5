/*
 * Describes, as model data, a call to one operation of a consumed web service: which service and
 * operation, the address expression, how the request header and body are built, what becomes of
 * the result, and validation, time-out, one-way and error settings. The companion apply reads
 * every field from ModelData by its annotated name. The getters give Java-style access to the
 * fields, while the handlings refer to the request and result types from the sibling files.
 */
package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

/**
 * The microflow action that calls an operation of a consumed web service. ImportedWebService is
 * the qualified name of the imported service document; Location is an expression for the address.
 */
case class ModelWebServiceCallAction(id: UUID,
                                     @ModelProperty(name = "ImportedWebService") importedWebService: String,
                                     @ModelProperty(name = "ServiceName") serviceName: String,
                                     @ModelProperty(name = "OperationName") operationName: String,
                                     @ModelProperty(name = "Location") location: String,
                                     @ModelProperty(name = "RequestHeaderHandling") requestHeaderHandling: ModelRequestHandling,
                                     @ModelProperty(name = "RequestBodyHandling") requestBodyHandling: ModelRequestHandling,
                                     @ModelProperty(name = "ResultHandling") resultHandling: ModelResultHandling,
                                     @ModelProperty(name = "IsValidationRequired") isValidationRequired: Boolean,
                                     @ModelProperty(name = "RequestTimeOut") requestTimeOut: Int,
                                     @ModelProperty(name = "OneWay") oneWay: Boolean,
                                     @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                     container: LazyContainer)
  extends ModelMicroflowAction {
  /**
   * Java-style getters cover every field except errorHandlingType and container, which callers
   * read as case-class fields.
   */
  def getImportedWebService: String = importedWebService
  def getServiceName: String = serviceName
  def getOperationName: String = operationName
  def getLocation: String = location
  /**
   * Header and body may be any ModelRequestHandling, such as the simple, advanced, mapping or
   * custom kinds, so a caller matches on the concrete kind to build each part; both share one
   * trait but are set separately.
   */
  def getRequestHeaderHandling: ModelRequestHandling = requestHeaderHandling
  def getRequestBodyHandling: ModelRequestHandling = requestBodyHandling
  /**
   * The same ModelResultHandling the import action uses: an import mapping call and whether its
   * output goes into a variable.
   */
  def getResultHandling: ModelResultHandling = resultHandling
  def getIsValidationRequired: Boolean = isValidationRequired
  /**
   * Returned as stored, with no unit or range check made here.
   */
  def getRequestTimeOut: Int = requestTimeOut
  def getOneWay: Boolean = oneWay
}

object ModelWebServiceCallAction {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelWebServiceCallAction =
    // Reads the eleven annotated properties by name in constructor order; id and container come
    // from the caller.
    new ModelWebServiceCallAction(id, data("ImportedWebService"), data("ServiceName"), data("OperationName"), data("Location"),
      data("RequestHeaderHandling"), data("RequestBodyHandling"), data("ResultHandling"), data("IsValidationRequired"),
      data("RequestTimeOut"), data("OneWay"), data("ErrorHandlingType"), container)
}
