package com.dravivo.integration.model.webservices

import java.util

import com.dravivo.modelstorage.ModelElement

import scala.collection.JavaConverters._

trait ModelVersionedService extends ModelElement {
  def getOperations: util.List[ModelPublishedOperation]
  def getTargetNamespace: String
  def getHeaderAuthentication: ModelHeaderAuthentication
  def getImportMapping: String
  def getHeaderMicroflow: String
  def getVersionNumber: Int
  def getAppServiceState: ModelAppServiceState
  def getValidate: Boolean
  def getAvailableAsAppService: Boolean
  def getMsdFileBase64: String
  def getWsdl: String
  def getXsd: String
  def getOptimizedXml: Boolean

  /**
   * The parts of the service's MSD package (get_msd): its metadata, domain model, enumerations and
   * version, each a JSON text stored with the model.
   */
  def getMciFile: String
  def getDomainModelJsonString: String
  def getEnumerationsJsonString: String
  def getMsdVersionJsonString: String

  /**
   * The import mapping that reads a custom authentication header.
   */
  def getHeaderImportMapping: String = getImportMapping

  /**
   * Built once on first use. If two operations share a name, the last one wins.
   */
  lazy val getOperationsByName: util.Map[String, ModelPublishedOperation] =
    getOperations.asScala.map(o => o.getName -> o).toMap.asJava

  /**
   * The name and the qualified name both come from the container, which must be a
   * ModelPublishedServiceBaseImpl or the cast throws.
   */
  def getName: String = getContainer.asInstanceOf[ModelPublishedServiceBaseImpl].getName

  def getQualifiedName: String = getContainer.asInstanceOf[ModelPublishedServiceBaseImpl].getQualifiedName
}
