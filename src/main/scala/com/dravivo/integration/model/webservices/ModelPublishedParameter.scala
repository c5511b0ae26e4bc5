package com.dravivo.integration.model.webservices

import com.dravivo.modelstorage.ModelElement
import java.util
import scala.collection.JavaConverters._

trait ModelPublishedParameter extends ModelElement {
  def getMembers: util.List[ModelDataMember]
  def getMicroflowParameter: String
  def getElementName: String
  def getIsOptional: Boolean
  def getIsNillable: Boolean
  def getObjectElementName: String

  /**
   * The qualified name of the microflow parameter this parameter fills.
   */
  def getParameter: String = getMicroflowParameter

  def getEntityExposedName: String = getElementName

  def getEntityExposedItemName: String = getObjectElementName

  /**
   * The members of the parameter's object, as one entity.
   */
  def getDataEntity: ModelDataEntity = ModelDataEntity(getMembers)

  /**
   * Built once on first access. If two members share an element name, the last one wins, and the
   * map rejects writes.
   */
  lazy val getDataMembersByElementName: util.Map[String, ModelDataMember] =
    getMembers.asScala.map(m => m.getElementName -> m).toMap.asJava
}
