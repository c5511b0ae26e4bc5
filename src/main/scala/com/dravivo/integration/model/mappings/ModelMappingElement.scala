package com.dravivo.integration.model.mappings

import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType
import com.dravivo.modelstorage.ModelElement

/**
 * One element of an import or export mapping; the newer callers read its fields, the older ones
 * its getters. The XML path is the element's Path.
 */
trait ModelMappingElement extends ModelElement {
  def elementType: ModelElementType
  def minOccurs: Int
  def maxOccurs: Int
  def nillable: Boolean

  def getElementType: ModelElementType
  def getMinOccurs: Int
  def getMaxOccurs: Int
  def getNillable: Boolean
  def getOccursMoreThanOnce: Boolean
  def getPath: String
  def getJsonPath: String
  def getXmlPath: String = getPath

  /**
   * The object mapping element that holds this one; null for a root element.
   */
  def getContainerAsObjectMappingElement: ModelObjectMappingElement = getContainer match {
    case container: ModelObjectMappingElement => container
    case _ => null
  }
}

trait ModelObjectMappingElement extends ModelMappingElement with ModelMappingElementContainer {
  def entity: String
  def association: String
  def objectHandling: ModelObjectHandlingEnum
  def objectHandlingBackup: ModelObjectHandlingBackupEnum
  def children: IndexedSeq[ModelMappingElement]
  def mappingMicroflowCall: ModelMappingMicroflowCall

  def getEntity: String
  def getAssociation: String
  def getObjectHandling: ModelObjectHandlingEnum
  def getObjectHandlingBackup: ModelObjectHandlingBackupEnum
  def getChildren: java.util.List[ModelMappingElement]
  def getMappingMicroflowCall: ModelMappingMicroflowCall
}

trait ModelValueMappingElement extends ModelMappingElement {
  def attribute: String
  def converter: String
  def isKey: Boolean
  def isContent: Boolean
  def isXmlAttribute: Boolean
  def xmlPrimitiveType: ModelXmlPrimitiveType
  def fractionDigits: Int
  def totalDigits: Int

  def getXmlType: String
  def getIsKey: Boolean
  def getIsXmlAttribute: Boolean
  def getXmlPrimitiveType: ModelXmlPrimitiveType
  def getIsContent: Boolean
  def getAttribute: String
  def getConverter: String
}

/**
 * The microflow of a CUSTOM object element, with its parameters.
 */
trait ModelMappingMicroflowCall extends ModelElement {
  def microflow: Option[String]
  def parameterMappings: IndexedSeq[ModelMappingMicroflowCallParameter]

  def getMicroflow: String
  def getParameterMappings: java.util.List[ModelMappingMicroflowCallParameter]
}
