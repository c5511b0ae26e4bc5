/*
 * Reads a file document from a variable and imports its content with an import mapping, as XML or
 * as JSON according to the mapping. Before the import, execute works out a root-object limit from
 * the mapping call's range, and the import commits its objects. Afterwards the result can be
 * stored in the output variable, as a list or as a single object, depending on the declared data
 * type.
 */
package com.dravivo.integration.actions.microflow

import com.dravivo.basis.value.{DravivoValue, EmptyValue, ListValue, ObjectValue, PrimitiveValue}
import com.dravivo.integration.importer.ImportParameter
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.microflow.TypedActionFactory
import com.dravivo.integration.model.microflows.{ModelContentType, ModelImportXmlAction}
import com.dravivo.microflows.MicroflowAction
import com.dravivo.model.microflows.ModelCommitEnum
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

object ImportAction {
  def apply(integration: InternalIntegration): TypedActionFactory[ModelImportXmlAction] =
    new TypedActionFactory[ModelImportXmlAction] {
      override def doCreate(model: ModelImportXmlAction) = new ImportAction(integration, model)
    }
}

/**
 * Imports the file document of a variable with an import mapping (XML, or JSON when the mapping
 * names a JSON structure) and, if asked, puts the result in a variable: the list of root objects,
 * or the last of them. The range limits the root objects only when the result is kept.
 */
class ImportAction(integration: InternalIntegration, importXmlAction: ModelImportXmlAction) extends MicroflowAction {
  private val resultHandling = importXmlAction.resultHandling
  private val mappingCall = resultHandling.importMappingCall

  override def name: String = "ImportXML"

  /**
   * The mapping parameter variable is optional; adding the Option to the set adds its name only
   * when one is defined.
   */
  override def inputVariableNames: Set[String] = Set(importXmlAction.xmlDocumentVariableName) ++ mappingCall.parameterVariableName

  override def execute(microflow: Microflow): Result = {
    val context = microflow.getContext
    val scope = microflow.getScope
    // The document variable must hold an object; a missing or non-object value stops the microflow
    // with this message.
    val document = scope.getVariable(importXmlAction.xmlDocumentVariableName).flatMap(DravivoValue.toObject)
      .getOrElse(throw new MicroflowException(context, "Xml document should not be null"))
    // An unknown mapping name is a runtime error, not a microflow error.
    val mapping = integration.model.importMappings.getOrElse(mappingCall.mapping,
      throw new DravivoRuntimeException(s"Import mapping '${mappingCall.mapping}' does not exist"))
    // A parameter name that is not set, or a variable that gives no value, leaves the parameter as
    // None.
    val parameter = mappingCall.parameterVariableName.flatMap(scope.getVariable).flatMap(_.toOption)
    // The range is evaluated only when the result is kept. A primitive result is parsed as a
    // BigDecimal and truncated by intValue, so "2.7" gives 2, and non-numeric text throws a
    // NumberFormatException. A non-primitive result, or no range at all, gives -1.
    val limit = mappingCall.range.filter(_ => resultHandling.storeInVariable).map { range =>
      integration.microflowEngine.evaluate(microflow, range) match {
        case value: PrimitiveValue => new java.math.BigDecimal(value.stringValue).intValue
        case _ => -1
      }
    }.getOrElse(-1)
    // JSON is chosen only when the mapping names a JSON structure; every other mapping is read as
    // XML.
    val contentType = if (mapping.getJsonStructure.isEmpty) ModelContentType.XML else ModelContentType.JSON
    // get rethrows any failure of the import as an exception of this action.
    val objects = integration.doImportStream(context, integration.core.getFileDocumentContent(context, document),
      ImportParameter(mapping, parameter, None, importXmlAction.isValidationRequired, limit, ModelCommitEnum.YES), contentType).get
    if (resultHandling.storeInVariable) {
      val value =
        // A list data type keeps every root object. Otherwise only the last one is kept: three
        // imported objects give the third, and none gives EmptyValue.
        if (integration.core.createDataType(resultHandling.dataType).isList) ListValue(objects)
        else objects.lastOption.map(ObjectValue(_)).getOrElse(EmptyValue)
      scope.setVariable(resultHandling.outputVariableName, value)
      new Result(Some(value))
    } else Result.empty
  }
}
