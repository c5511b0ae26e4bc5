package com.dravivo.integration.model.importmappings

import java.util.UUID

import com.dravivo.integration.model.mappings.ModelObjectMappingElement
import com.dravivo.model.projects.ModelDocument
import com.dravivo.modelstorage._

import scala.jdk.CollectionConverters._

/**
 * An import mapping document: its root object elements, the XML schema, JSON structure, web
 * service or message definition it maps from (qualified names, empty when not used) and the type
 * of its parameter (empty for none).
 */
case class ModelImportMapping(id: UUID,
                              @ModelProperty(name = "Name") name: String,
                              @ModelProperty(name = "QualifiedName") qualifiedName: String,
                              @ModelProperty(name = "RootMappingElements", elementType = classOf[ModelObjectMappingElement]) rootMappingElements: IndexedSeq[ModelObjectMappingElement],
                              @ModelProperty(name = "XmlSchema") xmlSchema: Option[String],
                              @ModelProperty(name = "JsonStructure") jsonStructure: Option[String],
                              @ModelProperty(name = "ImportedWebService") importedWebService: Option[String],
                              @ModelProperty(name = "MessageDefinition") messageDefinition: Option[String],
                              @ModelProperty(name = "ParameterType") parameterDataType: Option[String],
                              container: LazyContainer)
  extends ModelDocument {
  def getRootMappingElements: java.util.List[ModelObjectMappingElement] = rootMappingElements.asJava
  def getXmlSchema: String = xmlSchema.getOrElse("")
  def getJsonStructure: String = jsonStructure.getOrElse("")
  def getImportedWebService: String = importedWebService.getOrElse("")
  def getMessageDefinition: String = messageDefinition.getOrElse("")
  def getParameterDataType: String = parameterDataType.getOrElse("")
}

object ModelImportMapping {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelImportMapping =
    new ModelImportMapping(id, data("Name"), data("QualifiedName"), data("RootMappingElements"), data("XmlSchema"),
      data("JsonStructure"), data("ImportedWebService"), data("MessageDefinition"), data("ParameterType"), container)
}
