/*
 * Microflow action that imports an XML file document held in a scope variable through an import
 * mapping. execute resolves the document, an optional mapping parameter and a result limit from
 * the microflow scope. It then passes the file's content stream to Integration.importXmlStream,
 * whose result becomes the action's return value. Whether that result is stored, and whether it is
 * a list, comes from the ModelResultHandling given at construction.
 */
package com.dravivo.integration.actions.microflow

import com.dravivo.basis.component.LocalComponent
import com.dravivo.integration.Integration
import com.dravivo.integration.model.microflows.ModelResultHandling
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.modules.microflowengine.{Limitable, MicroflowException, MicroflowUtil}
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.systemwideinterfaces.core.IContext

class ImportXMLAction(integration: Integration, component: LocalComponent, xmlDocumentVariableName: String, resultHandling: ModelResultHandling)
    extends MicroflowAction with Limitable {

    override def getName: String = "ImportXML"

    /**
     * An empty name means the import result is not kept in a variable.
     */
    override def getOutputVariableName: String = if (resultHandling.getStoreInVariable) resultHandling.getOutputVariableName else ""

    override def execute(microflow: Microflow): AnyRef = {
        val scope = microflow.getScopeVariables
        val context: IContext = microflow.getContext

        val xmlDocument = MicroflowUtil.translateVariableValueToObj(scope.get(this.xmlDocumentVariableName))
        if (xmlDocument != null) {
            val xmlInputStream = component.core.getFileDocumentContent(context, xmlDocument)
            val importMappingCall = resultHandling.getImportMappingCall
            val parameterVariableName: String = importMappingCall.getParameterVariableName
            // When no parameter variable is configured, the mapping runs with a null parameter
            // object.
            val parameterObject = if (parameterVariableName.isEmpty) null else MicroflowUtil.translateVariableValueToObj(scope.get(parameterVariableName))
            // An empty data type counts as a single-object result; otherwise the created data type
            // decides whether a list is returned.
            val hasListReturnValue: Boolean = if (resultHandling.getDataType.isEmpty) false else component.core.createDataType(resultHandling.getDataType).isList
            val limit: Int = getLimitValue(component, context, scope, resultHandling.getImportMappingCall.range)
            integration.importXmlStream(context, xmlInputStream, importMappingCall.getMapping, parameterObject, resultHandling.getStoreInVariable,
                limit, hasListReturnValue, false)
        } else {
            // When the document variable resolves to null, the step fails with this exception
            // instead of importing nothing.
            throw new MicroflowException(context, "Xml document should not be null")
        }
    }
}
