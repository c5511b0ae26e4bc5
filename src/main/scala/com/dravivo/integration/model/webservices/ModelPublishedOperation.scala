/*
 * A published operation in the model: the microflow it runs, its parameters, its returned members
 * and lookups over them.
 */
package com.dravivo.integration.model.webservices

import java.util

import com.dravivo.modelstorage.ModelElement

import scala.collection.JavaConverters._

trait ModelPublishedOperation extends ModelElement with ModelPublishedResource {
  def getParameters: util.List[ModelPublishedParameter]
  def getReturnMembers: util.List[ModelDataMember]
  def getName: String
  def getDocumentation: String
  def getMicroflow: String
  def getReturnElementName: String
  def getReturnTypeIsOptional: Boolean
  def getReturnTypeIsNillable: Boolean

  /**
   * The name of the result's element: the return element name.
   */
  def getEntityExposedName: String = getReturnElementName

  /**
   * The members of the result's object, as one entity.
   */
  def getDataEntity: ModelDataEntity = ModelDataEntity(getReturnMembers)

  /**
   * Built once on first use, so later changes to the parameter list are not seen; when names
   * repeat, toMap keeps the last parameter.
   */
  lazy val getParametersByMicroflowName: util.Map[String, ModelPublishedParameter] = 
    getParameters.asScala.map(param => param.getMicroflowParameter -> param).toMap.asJava

  /**
   * Same, keyed by element name.
   */
  lazy val getParametersByElementName: util.Map[String, ModelPublishedParameter] = 
    getParameters.asScala.map(param => param.getElementName -> param).toMap.asJava

  /**
   * Casts the container, so it throws ClassCastException unless the operation sits in a
   * ModelVersionedService.
   */
  def getPublishedService: ModelVersionedService =
	  getContainer.asInstanceOf[ModelVersionedService]
}
