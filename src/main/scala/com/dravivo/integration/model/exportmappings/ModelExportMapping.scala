/*
 * Describes an export mapping document as model data. The case class holds the document's name,
 * its root object elements and the structure fields. ModelMappingDocument turns those structure
 * fields into getters that answer an empty string instead of null. The companion builds the
 * document from stored ModelData by property name. The root elements are typed as
 * ModelExportObjectMappingElement, a subclass that adds nothing to ModelObjectMappingElementImpl.
 */
package com.dravivo.integration.model.exportmappings

import java.util.UUID

import com.dravivo.integration.model.mappings.ModelObjectMappingElementImpl
import com.dravivo.integration.model.mappings.ModelMappingDocument
import com.dravivo.modelstorage._

import scala.jdk.CollectionConverters._

/**
 * An export mapping document: its root object elements and, as a ModelMappingDocument, the
 * structure it maps to.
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
  /**
   * Gives Java callers the root elements as a java.util.List over the same sequence.
   */
  def getRootMappingElements: java.util.List[ModelExportObjectMappingElement] = rootMappingElements.asJava
}

object ModelExportMapping {
  /**
   * Each data key is the ModelProperty name of the constructor field it fills, passed in
   * constructor order, so "ParameterType" fills parameterDataType.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelExportMapping =
    new ModelExportMapping(id, data("Name"), data("QualifiedName"), data("RootMappingElements"), data("XmlSchema"),
      data("JsonStructure"), data("ImportedWebService"), data("MessageDefinition"), data("ParameterType"), container)
}

/**
 * An object element of an export mapping.
 */
class ModelExportObjectMappingElement(id: UUID, container: ModelElement) extends ModelObjectMappingElementImpl(id, container)
