/*
 * Describes an import mapping document as model data, built from stored ModelData by the
 * companion. MappingCache walks its root elements with no parent. An object element reached that
 * way is a return type, and its objects are the ones the import answers. The structure fields feed
 * the getters of ModelMappingDocument, which answer an empty string instead of null.
 */
package com.dravivo.integration.model.importmappings

import java.util.UUID

import com.dravivo.integration.model.mappings.ModelObjectMappingElement
import com.dravivo.integration.model.mappings.ModelMappingDocument
import com.dravivo.modelstorage._

import scala.jdk.CollectionConverters._

/**
 * An import mapping document: its root object elements and, as a ModelMappingDocument, the
 * structure it maps from.
 */
case class ModelImportMapping(id: UUID,
                              @ModelProperty(name = "Name") name: String,
                              @ModelProperty(name = "QualifiedName") qualifiedName: String,
                              @ModelProperty(name = "RootMappingElements", elementType = classOf[ModelObjectMappingElement]) rootMappingElements: IndexedSeq[ModelObjectMappingElement],
                              @ModelProperty(name = "XmlSchema") xmlSchema: String,
                              @ModelProperty(name = "JsonStructure") jsonStructure: String,
                              @ModelProperty(name = "ImportedWebService") importedWebService: String,
                              @ModelProperty(name = "MessageDefinition") messageDefinition: String,
                              @ModelProperty(name = "ParameterType") parameterDataType: String,
                              container: LazyContainer)
  extends ModelMappingDocument {
  /**
   * Gives Java callers the same root elements as a java.util.List.
   */
  def getRootMappingElements: java.util.List[ModelObjectMappingElement] = rootMappingElements.asJava
}

object ModelImportMapping {
  /**
   * Keys follow the ModelProperty names in constructor order, so "ParameterType" lands in
   * parameterDataType.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelImportMapping =
    new ModelImportMapping(id, data("Name"), data("QualifiedName"), data("RootMappingElements"), data("XmlSchema"),
      data("JsonStructure"), data("ImportedWebService"), data("MessageDefinition"), data("ParameterType"), container)
}
