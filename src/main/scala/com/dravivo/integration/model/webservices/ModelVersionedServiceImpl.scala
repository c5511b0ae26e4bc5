/*
 * A model element for a versioned published service, exposing its stored settings only through
 * read-only getters. Each field carries a @ModelProperty name, and Operations also declares
 * ModelPublishedOperation as its element type. No code here writes any field except operations, so
 * the others keep their defaults (null, 0 or false) unless they are set elsewhere.
 */
package com.dravivo.integration.model.webservices

import java.util
import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl, ModelProperty}

class ModelVersionedServiceImpl(id: UUID, container: ModelElement)
  extends ModelElementImpl(id, container) with ModelVersionedService {

  // This runs before the declaration below, and "= _" there only means the default value and emits
  // no assignment, so the list survives; replacing "_" with an explicit null would reset it.
  operations = new util.ArrayList[ModelPublishedOperation]

  /**
   * Passes null as the id to the primary constructor.
   */
  def this(container: ModelElement) {
    this(null, container)
  }

  @ModelProperty(name = "Operations", elementType = classOf[ModelPublishedOperation])
  protected var operations: util.List[ModelPublishedOperation] = _

  /**
   * Callers get a read-only view, not a copy, so they cannot add or remove operations but do see
   * later changes to the list.
   */
  override def getOperations: util.List[ModelPublishedOperation] = {
    util.Collections.unmodifiableList(operations)
  }

  @ModelProperty(name = "TargetNamespace")
  protected var targetNamespace: String = _

  override def getTargetNamespace: String = {
    targetNamespace
  }

  @ModelProperty(name = "HeaderAuthentication")
  protected var headerAuthentication: ModelHeaderAuthentication = _

  override def getHeaderAuthentication: ModelHeaderAuthentication = {
    headerAuthentication
  }

  @ModelProperty(name = "ImportMapping")
  protected var importMapping: String = _

  override def getImportMapping: String = importMapping

  @ModelProperty(name = "HeaderMicroflow")
  protected var headerMicroflow: String = _

  override def getHeaderMicroflow: String = headerMicroflow

  @ModelProperty(name = "VersionNumber")
  protected var versionNumber: Int = _

  override def getVersionNumber: Int = {
    versionNumber
  }

  @ModelProperty(name = "AppServiceState")
  protected var appServiceState: ModelAppServiceState = _

  override def getAppServiceState: ModelAppServiceState = {
    appServiceState
  }

  @ModelProperty(name = "Validate")
  protected var validate: Boolean = _

  override def getValidate: Boolean = {
    validate
  }

  @ModelProperty(name = "AvailableAsAppService")
  protected var availableAsAppService: Boolean = _

  override def getAvailableAsAppService: Boolean = {
    availableAsAppService
  }

  @ModelProperty(name = "MsdFileBase64")
  protected var msdFileBase64: String = _

  override def getMsdFileBase64: String = msdFileBase64

  @ModelProperty(name = "Wsdl")
  protected var wsdl: String = _

  override def getWsdl: String = wsdl

  @ModelProperty(name = "OptimizedXml")
  protected var optimizedXml: Boolean = _

  override def getOptimizedXml: Boolean = optimizedXml

  @ModelProperty(name = "MciFile")
  protected var mciFile: String = _

  override def getMciFile: String = mciFile

  @ModelProperty(name = "DomainModelJson")
  protected var domainModelJson: String = _

  /**
   * The getter name ends in "String" while the field and property name do not.
   */
  override def getDomainModelJsonString: String = domainModelJson

  @ModelProperty(name = "EnumerationsJson")
  protected var enumerationsJson: String = _

  override def getEnumerationsJsonString: String = enumerationsJson

  @ModelProperty(name = "MsdVersionJson")
  protected var msdVersionJson: String = _

  override def getMsdVersionJsonString: String = msdVersionJson

  @ModelProperty(name = "Xsd")
  protected var xsd: String = _

  override def getXsd: String = xsd
}
