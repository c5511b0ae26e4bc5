package com.dravivo.integration.model.microflows

import java.util.UUID

import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.modelstorage._

/**
 * The export with mapping action: the export mapping (qualified name), the variable it exports,
 * where the result goes and whether it is validated against the mapping's schema.
 */
case class ModelExportXmlAction(id: UUID,
                                @ModelProperty(name = "Mapping") mapping: String,
                                @ModelProperty(name = "MappingArgumentVariableName") mappingArgumentVariableName: String,
                                @ModelProperty(name = "OutputMethod") outputMethod: ModelOutputMethod,
                                @ModelProperty(name = "IsValidationRequired") isValidationRequired: Boolean,
                                container: LazyContainer)
  extends ModelMicroflowAction {
  def getMapping: String = mapping
  def getMappingArgumentVariableName: String = mappingArgumentVariableName
  def getOutputMethod: ModelOutputMethod = outputMethod
  def getIsValidationRequired: Boolean = isValidationRequired
}

object ModelExportXmlAction {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelExportXmlAction =
    new ModelExportXmlAction(id, data("Mapping"), data("MappingArgumentVariableName"), data("OutputMethod"),
      data("IsValidationRequired"), container)
}

trait ModelOutputMethod extends ModelElement

/**
 * The export goes as text into a new string variable.
 */
case class ModelVariableExport(id: UUID,
                               @ModelProperty(name = "OutputVariableName") outputVariableName: String,
                               container: LazyContainer)
  extends ModelOutputMethod {
  def getOutputVariableName: String = outputVariableName
}

object ModelVariableExport {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelVariableExport =
    new ModelVariableExport(id, data("OutputVariableName"), container)
}

/**
 * The export becomes the content of the file document in the target variable.
 */
case class ModelFileDocumentExport(id: UUID,
                                   @ModelProperty(name = "TargetDocumentVariableName") targetDocumentVariableName: String,
                                   container: LazyContainer)
  extends ModelOutputMethod {
  def getTargetDocumentVariableName: String = targetDocumentVariableName
}

object ModelFileDocumentExport {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelFileDocumentExport =
    new ModelFileDocumentExport(id, data("TargetDocumentVariableName"), container)
}
