package com.dravivo.integration.model.exportmappings

import java.util.UUID

import com.dravivo.integration.model.mappings.ModelObjectMappingElementImpl
import com.dravivo.integration.model.mappings.ModelMappingDocument
import com.dravivo.modelstorage._

import scala.jdk.CollectionConverters._

/**
 * An export mapping document: its root object elements, the XML schema, JSON structure, web
 * service or message definition it maps to (qualified names; null when not used, the getters answer empty) and the type of
 * its parameter.
 */
case class ModelExportMapping(id: UUID,
                              @ModelProperty(name = "Name") name: String,
                              @ModelProperty(name = "QualifiedName") qualifiedName: String,
                              @ModelProperty(name = "RootMappingElements", elementType = classOf[ModelExportObjectMappingElement]) rootMappingElements: IndexedSeq[ModelExportObjectMappingElement],
                              @ModelProperty(name = "XmlSchema") xmlSchema: String,
                              @ModelProperty(name = "JsonStructure") jsonStructure: String,
                              @ModelProperty(name = "ImportedWebService") importedWebService: String,
                              @ModelProperty(name = "MessageDefinition") messageDefinition: String,
                              @ModelProperty(name = "ParameterType") parameterDataType: String,
                              container: LazyContainer)
  extends ModelMappingDocument {
  def getRootMappingElements: java.util.List[ModelExportObjectMappingElement] = rootMappingElements.asJava
  def getXmlSchema: String = Option(xmlSchema).getOrElse("")
  def getJsonStructure: String = Option(jsonStructure).getOrElse("")
  def getImportedWebService: String = Option(importedWebService).getOrElse("")
  def getMessageDefinition: String = Option(messageDefinition).getOrElse("")
  def getParameterDataType: String = Option(parameterDataType).getOrElse("")
}

object ModelExportMapping {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelExportMapping =
    new ModelExportMapping(id, data("Name"), data("QualifiedName"), data("RootMappingElements"), data("XmlSchema"),
      data("JsonStructure"), data("ImportedWebService"), data("MessageDefinition"), data("ParameterType"), container)
}

/**
 * An object element of an export mapping.
 */
class ModelExportObjectMappingElement(id: UUID, container: ModelElement) extends ModelObjectMappingElementImpl(id, container)
