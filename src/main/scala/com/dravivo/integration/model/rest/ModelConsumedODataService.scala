/*
 * Holds one consumed OData service document as read from model storage. The companion's apply
 * reads each stored property by the name in its @ModelProperty annotation, and the getters hand
 * the values on, giving defaults where a stored value may be null.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.integration.model.microflows.{ModelHttpConfiguration, ModelRequestProxyType}
import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

/**
 * A consumed OData service document. Its location and headers are in the HTTP configuration; the
 * proxy settings name constants; the microflows are qualified names, empty when not set.
 */
case class ModelConsumedODataService(id: UUID,
                                     @ModelProperty(name = "Name") name: String,
                                     @ModelProperty(name = "QualifiedName") qualifiedName: String,
                                     @ModelProperty(name = "HttpConfiguration") httpConfiguration: ModelHttpConfiguration,
                                     @ModelProperty(name = "ODataVersion") oDataVersion: ModelODataVersion,
                                     @ModelProperty(name = "ProxyType") proxyType: ModelRequestProxyType,
                                     @ModelProperty(name = "ProxyHost") proxyHost: String,
                                     @ModelProperty(name = "ProxyPort") proxyPort: String,
                                     @ModelProperty(name = "ProxyUsername") proxyUsername: String,
                                     @ModelProperty(name = "ProxyPassword") proxyPassword: String,
                                     @ModelProperty(name = "TimeoutExpression") timeoutExpression: String,
                                     @ModelProperty(name = "HeadersMicroflow") headersMicroflow: String,
                                     @ModelProperty(name = "ErrorHandlingMicroflow") errorHandlingMicroflow: String,
                                     @ModelProperty(name = "UseQuerySegment") useQuerySegment: Boolean,
                                     container: LazyContainer)
  extends ModelDocument {
  def getHttpConfiguration: ModelHttpConfiguration = httpConfiguration
  def getODataVersion: ModelODataVersion = oDataVersion
  /**
   * A missing proxy type falls back to DEFAULTPROXY, so callers never get null here.
   */
  def getProxyType: ModelRequestProxyType = if (proxyType == null) ModelRequestProxyType.DEFAULTPROXY else proxyType
  /**
   * Host, port and credentials have no default, so a null stored value reaches the caller
   * unchanged.
   */
  def getProxyHost: String = proxyHost
  def getProxyPort: String = proxyPort
  def getProxyUsername: String = proxyUsername
  def getProxyPassword: String = proxyPassword
  /**
   * Null becomes the expression text "0" instead of null.
   */
  def getTimeoutExpression: String = Option(timeoutExpression).getOrElse("0")
  /**
   * Both microflow getters turn null into the empty string, so an unset microflow is tested with
   * isEmpty rather than with a null check.
   */
  def getHeadersMicroflow: String = Option(headersMicroflow).getOrElse("")
  def getErrorHandlingMicroflow: String = Option(errorHandlingMicroflow).getOrElse("")
}

object ModelConsumedODataService {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelConsumedODataService =
    // The arguments must follow the constructor's parameter order, and each key must match that
    // parameter's @ModelProperty name.
    new ModelConsumedODataService(id, data("Name"), data("QualifiedName"), data("HttpConfiguration"), data("ODataVersion"),
      data("ProxyType"), data("ProxyHost"), data("ProxyPort"), data("ProxyUsername"), data("ProxyPassword"),
      data("TimeoutExpression"), data("HeadersMicroflow"), data("ErrorHandlingMicroflow"), data("UseQuerySegment"), container)
}
