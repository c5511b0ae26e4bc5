package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.modelstorage._

/**
 * The import with mapping action: the variable that holds the file document to import, the
 * mapping call and what becomes of its result, and whether the input is validated against the
 * mapping's schema.
 */
case class ModelImportXmlAction(id: UUID,
                                @ModelProperty(name = "XmlDocumentVariableName") xmlDocumentVariableName: String,
                                @ModelProperty(name = "ResultHandling") resultHandling: ModelResultHandling,
                                @ModelProperty(name = "IsValidationRequired") isValidationRequired: Boolean,
                                container: LazyContainer)
  extends ModelMicroflowAction {
  def getXmlDocumentVariableName: String = xmlDocumentVariableName
  def getResultHandling: ModelResultHandling = resultHandling
  def getIsValidationRequired: Boolean = isValidationRequired
}

object ModelImportXmlAction {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelImportXmlAction =
    new ModelImportXmlAction(id, data("XmlDocumentVariableName"), data("ResultHandling"), data("IsValidationRequired"), container)
}

/**
 * What an import gives: with StoreInVariable, the objects (DataType "List of Module.Entity") or
 * the object (DataType "Module.Entity") go into the output variable.
 */
case class ModelResultHandling(id: UUID,
                               @ModelProperty(name = "ImportMappingCall") importMappingCall: ModelImportMappingCall,
                               @ModelProperty(name = "StoreInVariable") storeInVariable: Boolean,
                               @ModelProperty(name = "OutputVariableName") outputVariableName: String,
                               @ModelProperty(name = "DataType") dataType: String,
                               container: LazyContainer)
  extends ModelElement {
  def getImportMappingCall: ModelImportMappingCall = importMappingCall
  def getStoreInVariable: Boolean = storeInVariable
  def getOutputVariableName: String = outputVariableName
  def getDataType: String = dataType
}

object ModelResultHandling {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelResultHandling =
    new ModelResultHandling(id, data("ImportMappingCall"), data("StoreInVariable"), data("OutputVariableName"), data("DataType"), container)
}

/**
 * The import mapping to run (qualified name), the variable that holds its parameter (none when
 * absent) and the range: an expression for the most root objects to import (all when absent).
 */
case class ModelImportMappingCall(id: UUID,
                                  @ModelProperty(name = "Mapping") mapping: String,
                                  @ModelProperty(name = "ParameterVariableName") parameterVariableName: Option[String],
                                  @ModelProperty(name = "Range") range: Option[String],
                                  container: LazyContainer)
  extends ModelElement {
  def getMapping: String = mapping
  def getParameterVariableName: String = parameterVariableName.getOrElse("")
}

object ModelImportMappingCall {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelImportMappingCall =
    new ModelImportMappingCall(id, data("Mapping"), data("ParameterVariableName"), data("Range"), container)
}
