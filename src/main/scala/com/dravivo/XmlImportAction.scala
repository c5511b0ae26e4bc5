/*
 * Microflow action that reads a file document from scope and imports its XML content through an
 * import mapping via Integration.importXmlStream. The result handling model supplies the mapping,
 * an optional parameter object, whether the result is stored, whether it is a list, and a
 * range-based limit.
 */
package com.dravivo

import com.dravivo.basis.component.LocalComponent
import com.dravivo.integration.Integration
import com.dravivo.integration.model.microflows.ModelResultHandling
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.modules.microflowengine.{Limitable, MicroflowException, MicroflowUtil}

class XmlImportAction(integration: Integration, component: LocalComponent, xmlDocumentVariableName: String,
                      resultHandling: ModelResultHandling)
  extends MicroflowAction with Limitable {

  override def getName: String = "ImportXML"

  /**
   * An empty name means the imported result is not kept in a variable.
   */
  override def getOutputVariableName: String = {
    if (resultHandling.getStoreInVariable) resultHandling.getOutputVariableName
    else ""
  }

  override def execute(microflow: Microflow): AnyRef = {
    val variables = microflow.getScopeVariables
    val context = microflow.getContext

    val obj = MicroflowUtil.translateVariableValueToObj(variables.get(xmlDocumentVariableName))
    if (obj == null) throw new MicroflowException(context, "Xml document should not be null")

    val fileDocumentContent = component.core.getFileDocumentContent(context, obj)

    val importMappingCall = resultHandling.getImportMappingCall
    val parameterVariableName = importMappingCall.getParameterVariableName
    // An empty parameter variable name gives the mapping a null parameter object.
    val parameterObj = if (parameterVariableName.isEmpty) null
      else MicroflowUtil.translateVariableValueToObj(variables.get(parameterVariableName))

    // When no data type is given, the result is treated as a single object, not a list.
    val resultIsList = if (resultHandling.getDataType.isEmpty) false
      else component.core.createDataType(resultHandling.getDataType).isList

    val limitValue = getLimitValue(component, context, variables, resultHandling.getImportMappingCall.range)

    integration.importXmlStream(context, fileDocumentContent, importMappingCall.getMapping, parameterObj,
                                resultHandling.getStoreInVariable, limitValue, resultIsList, false)
  }
}
