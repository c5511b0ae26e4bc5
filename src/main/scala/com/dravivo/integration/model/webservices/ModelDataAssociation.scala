package com.dravivo.integration.model.webservices

import com.dravivo.modelstorage.ModelElement
import java.util
import scala.collection.JavaConverters._

trait ModelDataAssociation extends ModelElement with ModelDataMember {
  def getChildMembers: util.List[ModelDataMember]
  def getAssociation: String

  /** The entity at the other end, for a published OData navigation. */
  def entity: String
  def getObjectElementName: String
  def getElementName: String
  def getIsOptional: Boolean
  def getIsNillable: Boolean

  /**
   * The name of each associated object's element: its object element name.
   */
  def getExposedItemName: String = getObjectElementName

  /**
   * This map is rebuilt on every call. If two members share an element name, the last one wins,
   * and the returned map rejects writes.
   */
  def getMembersByElementName: util.Map[String, ModelDataMember] =
    getChildMembers.asScala.map(m => m.getElementName -> m).toMap.asJava
}
