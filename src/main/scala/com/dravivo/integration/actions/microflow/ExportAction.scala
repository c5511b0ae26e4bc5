/*
 * Runs an export mapping over the value of the action's argument variable and sends the output
 * either into a string variable or into a file document. The companion's factory builds one action
 * for each model action. On each call, execute reads the argument and picks the output method.
 * exportToStream then produces the mapped stream, through a validating XmlExporter for XML
 * mappings that require validation and through the integration's general export otherwise.
 */
package com.dravivo.integration.actions.microflow

import java.io.InputStream

import com.dravivo.basis.value.{DravivoValue, StringValue}
import com.dravivo.integration.exporter.xml.XmlExporter
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.microflow.TypedActionFactory
import com.dravivo.integration.model.microflows.{ModelExportXmlAction, ModelFileDocumentExport, ModelVariableExport}
import com.dravivo.integration.util.InputStreamUtil.RichInputStream
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import org.apache.axiom.om.OMAbstractFactory

import scala.collection.mutable
import scala.util.Using

object ExportAction {
  def apply(integration: InternalIntegration): TypedActionFactory[ModelExportXmlAction] =
    new TypedActionFactory[ModelExportXmlAction] {
      override def doCreate(model: ModelExportXmlAction) = new ExportAction(integration, model)
    }
}

/**
 * Exports the value of a variable with an export mapping, either into a string variable or into a
 * file document. Validation is against the XML schema of an XML mapping.
 */
class ExportAction(integration: InternalIntegration, exportXmlAction: ModelExportXmlAction) extends MicroflowAction {
  /**
   * The mapping name is read from the model once and used by both export paths in exportToStream.
   */
  private val mappingName = exportXmlAction.mapping

  override def name: String = "Export with mapping"

  override def inputVariableNames: Set[String] = Set(exportXmlAction.mappingArgumentVariableName)

  override def execute(microflow: Microflow): Result = {
    val context = microflow.getContext
    // If the variable is absent, or toOption gives nothing for its value, None is passed on to the
    // export.
    val value = microflow.getScope.getVariable(exportXmlAction.mappingArgumentVariableName).flatMap(_.toOption)
    exportXmlAction.outputMethod match {
      case variableExport: ModelVariableExport =>
        // The whole exported stream is read into one string before it is stored, so the result is
        // held fully in memory.
        val text = StringValue(exportToStream(context, value).mkString)
        microflow.getScope.setVariable(variableExport.outputVariableName, text)
        new Result(Some(text))
      case fileExport: ModelFileDocumentExport =>
        // Nothing goes into a variable for a file export.
        val document = microflow.getScope.getVariable(fileExport.targetDocumentVariableName).flatMap(DravivoValue.toObject)
          .getOrElse(throw new MicroflowException(context, s"File document '${fileExport.targetDocumentVariableName}' should not be empty"))
        // The stream goes straight to the file document's content and is not first read into a
        // string.
        integration.core.storeFileDocumentContent(context, document, exportToStream(context, value))
        Result.empty
      // Any other output method throws a runtime exception rather than a MicroflowException.
      case other => throw new DravivoRuntimeException(s"Unknown OutputMethod: $other")
    }
  }

  private def exportToStream(context: IContext, value: Option[DravivoValue]): InputStream = {
    // This is true only when the mapping exists and names no JSON structure; an unknown mapping
    // name gives false, so it falls through to the general export.
    val isXml = integration.model.exportMappings.get(mappingName).exists(_.getJsonStructure.isEmpty)
    // Validation applies only to XML mappings; a JSON mapping that requires validation is exported
    // without it.
    if (exportXmlAction.isValidationRequired && isXml)
      // Using.resource closes the exporter as soon as exportToStream returns, and the returned
      // stream is read by the caller after that.
      Using.resource(new XmlExporter(integration, context, mappingName, OMAbstractFactory.getOMFactory, mutable.Map.empty, None))(
        _.exportToStream(value, shouldValidate = true))
    else integration.doExportToStream(context, mappingName, value, showContentForBinariesInObject = false, fixedContentType = None)
  }
}
