package com.dravivo

import java.util

import com.dravivo.core.component.LocalComponent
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
   * A result variable is named only when the result is bound; otherwise the name is empty.
   */
  override def getOutputVariableName: String = {
    if (resultHandling.getBind) resultHandling.getResultVariableName
    else ""
  }

  override def execute(microflow: Microflow): AnyRef = {
    val variables: util.Map[String, AnyRef] = microflow.getScopeVariables
    val context = microflow.getContext

    val obj = MicroflowUtil.translateVariableValueToObj(variables.get(xmlDocumentVariableName))
    // A missing document is rejected before any content is read.
    if (obj == null) throw new MicroflowException(context, "Xml document should not be null")

    val fileDocumentContent = component.core().getFileDocumentContent(context, obj)

    val importMappingCall = resultHandling.getImportMappingCall
    val parameterVariableName = importMappingCall.getParameterVariableName
    // An empty parameter name means the mapping call takes no parameter, so null is passed.
    val parameterObj = if (parameterVariableName.isEmpty) null
      else MicroflowUtil.translateVariableValueToObj(variables.get(parameterVariableName))

    // Without a result type the result is treated as a single object, not a list.
    val resultIsList = if (resultHandling.getResultType.isEmpty) false
      else component.core().createDataType(resultHandling.getResultType).isList

    // The limit comes from the range set on the import mapping call.
    val limitValue = getLimitValue(component, context, variables, resultHandling.getImportMappingCall.getRange)

    integration.importXmlStream(context, fileDocumentContent, importMappingCall.getReturnValueMapping, parameterObj,
                                resultHandling.getBind, limitValue, resultIsList)
  }
}
