/*
 * Turns integration model microflow actions into executable microflow actions.
 * createMicroflowAction picks a builder by the model action's type. Each builder reads its
 * settings from the model action. Where needed, a builder also looks up the named app service
 * action or WSDL file through the Integration passed to the constructor. The companion object
 * lists the model action types this factory accepts.
 */
package com.dravivo

import java.util

import com.dravivo.core.component.LocalComponent
import com.dravivo.integration.Integration
import com.dravivo.integration.model.microflows._
import com.dravivo.languages.LanguageParser
import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.modules.microflowengine.actions.{MicroflowAction, MicroflowActionFactory, SubMicroflowAction}
import org.apache.commons.lang3.StringUtils

import scala.collection.JavaConverters._

class IntegrationMicroflowActionFactory(private val integration: Integration) extends MicroflowActionFactory
{
  /**
   * A parameter name that splits into exactly this many dot-separated parts counts as fully
   * qualified.
   */
  private val segmentCount = 4

  def getSegmentCount: Int = segmentCount

  override def createMicroflowAction(component: LocalComponent, action: ModelMicroflowAction): MicroflowAction =
  {
    // Only the four types also listed by getActionTypes have a case here; any other action makes
    // the match throw a MatchError.
    action match {
      case action: ModelAppServiceCallAction => createAppServiceCallAction(component, action)
      case action: ModelCallWebServiceAction => createWebServiceCallAction(component, action)
      case action: ModelExportXmlAction => createExportXmlAction(component, action)
      case action: ModelImportXmlAction => createImportXmlAction(component, action)
    }
  }

  private def createAppServiceCallAction(component: LocalComponent, action: ModelAppServiceCallAction): SubMicroflowAction =
  {
    val appServiceAction: String = action.getAppServiceAction
    // The app service action is looked up by name, and the microflow it names is what the
    // sub-microflow action will call.
    val microflow: String = integration.getAppServiceAction(appServiceAction).getMicroflow
    val parameterMappings = action.getParameterMappings
    val resultVariableName = action.getResultVariableName
    // If two mappings reduce to the same short name, toMap keeps the later one.
    val map = parameterMappings.asScala.map {
      mapping =>
        val parameter = mapping.getParameter
        // A fully qualified parameter name is reduced to its last segment
        val s: String = if (parameter.split("\\.").length == getSegmentCount) StringUtils.substringAfterLast(parameter, ".")else parameter
        val expression = LanguageParser.parseMxExpression(component, mapping.getArgument)

        s -> expression

    }
    new SubMicroflowAction(component, microflow, map.toMap.asJava, resultVariableName)
  }

  private def createWebServiceCallAction(component: LocalComponent, action: ModelCallWebServiceAction): CallWebServiceMicroflowAction =
  {
    // The WSDL file is found by the imported service name, and its description is handed to the
    // action along with the settings.
    val description = integration.getWsdlFile(action.getImportedService).getDescription
    new CallWebServiceMicroflowAction(integration, component, action, description, action.getImportedService,
      action.getHttpConfiguration.getUseHttpAuthentication, action.getNewResultHandling)
  }

  private def createImportXmlAction(component: LocalComponent, action: ModelImportXmlAction): ImportXmlMicroflowAction =
  {
    new ImportXmlMicroflowAction(integration, component, action.getXmlDocumentVariableName, action.getResultHandling)
  }

  private def createExportXmlAction(component: LocalComponent, action: ModelExportXmlAction): ExportXmlMicroflowAction =
  {
    new ExportXmlMicroflowAction(integration, component, action.getOutputMethod, action.getExportMapping, action.getParameterVariableName)
  }
}

object IntegrationMicroflowActionFactory
{
  /**
   * This set must match the cases in createMicroflowAction, or callers may route actions here that
   * the match cannot handle.
   */
  def getActionTypes: util.Set[Class[_ <: ModelMicroflowAction]] =
  {
    Set[Class[_ <: ModelMicroflowAction]](
      classOf[ModelAppServiceCallAction],
      classOf[ModelCallWebServiceAction],
      classOf[ModelExportXmlAction],
      classOf[ModelImportXmlAction]).asJava
  }
}
