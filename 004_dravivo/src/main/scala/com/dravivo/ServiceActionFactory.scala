/*
 * Turns four kinds of integration action model into runnable microflow actions. The model's
 * runtime type picks a builder, and each builder combines the model's settings with lookups in the
 * shared Integration, such as an app service's microflow or an imported WSDL's description. App
 * service calls become sub-microflow calls whose argument expressions are parsed once, here, when
 * the action is built.
 */
package com.dravivo

import com.dravivo.core.component.LocalComponent
import com.dravivo.integration.Integration
import com.dravivo.integration.model.microflows.{ModelAppServiceCallAction, ModelCallWebServiceAction, ModelExportXmlAction, ModelImportXmlAction}
import com.dravivo.languages.LanguageParser
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.modules.microflowengine.actions.{MicroflowAction, MicroflowActionFactory, SubMicroflowAction}
import org.apache.commons.lang3.StringUtils

import scala.collection.JavaConverters._

class ServiceActionFactory(integration: Integration) extends MicroflowActionFactory {

  /**
   * This is the segment count a parameter name must have before createAppServiceCall keeps only
   * its last segment. For example, "A.B.C.p" splits into four parts and becomes "p", while "B.C.p"
   * is kept whole.
   */
  val getSegmentCount: Int = 4

  override def createMicroflowAction(component: LocalComponent, action: ModelMicroflowAction): MicroflowAction = {
    action match  {
      case action: ModelAppServiceCallAction => createAppServiceCall(component, action)
      case action: ModelCallWebServiceAction => createWebServiceCall(component, action)
      case action: ModelExportXmlAction => createExportXmlAction(component, action)
      case action: ModelImportXmlAction => createImportXmlAction(component, action)
    }
  }

  /**
   * The microflow that runs is the one the integration registers for the referenced app service
   * action. The result variable name is passed through unchanged.
   */
  private def createAppServiceCall(component: LocalComponent, action: ModelAppServiceCallAction): SubMicroflowAction = {
    val appServiceAction = action.getAppServiceAction
    val microflow = integration.getAppServiceAction(appServiceAction).getMicroflow

    val parameterMappings = action.getParameterMappings
    val resultVariableName = action.getResultVariableName
    // Each mapping becomes a pair of parameter name and parsed expression. If two mappings reduce
    // to the same name, toMap keeps the later one.
    val map: Map[String, MxExpression] = parameterMappings.asScala.map { mapping =>
      val parameter = mapping.getParameter
      // A fully qualified parameter name is reduced to its last segment
      val paramName = if (parameter.split("\\.").length == getSegmentCount) {
        StringUtils.substringAfterLast(parameter, ".")
      } else {
        parameter
      }
      paramName -> LanguageParser.parseMxExpression(component, mapping.getArgument)
    }.toMap

    new SubMicroflowAction(component, microflow, map.asJava, resultVariableName)
  }

  private def createWebServiceCall(component: LocalComponent, action: ModelCallWebServiceAction): CallWebserviceMicroflowAction = {
    // The WSDL description is looked up by the imported service name before the action is built.
    val description = integration.getWsdlFile(action.getImportedService).getDescription
    new CallWebserviceMicroflowAction(integration,
                                      component,
                                      action,
                                      description,
                                      action.getImportedService,
                                      action.getHttpConfiguration.getUseHttpAuthentication,
                                      action.getNewResultHandling)
  }

  private def createImportXmlAction(component: LocalComponent, action: ModelImportXmlAction): XmlImportAction = {
    new XmlImportAction(integration, component, action.getXmlDocumentVariableName, action.getResultHandling)
  }

  private def createExportXmlAction(component: LocalComponent, action: ModelExportXmlAction): XmlExportAction = {
    new XmlExportAction(integration, component, action.getOutputMethod, action.getExportMapping, action.getParameterVariableName)
  }
}
