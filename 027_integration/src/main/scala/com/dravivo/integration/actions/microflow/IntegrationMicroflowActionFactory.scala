/*
 * Turns model microflow actions from the integration module into executable microflow actions. The
 * companion object's set lists the five model action types handled here, and createMicroflowAction
 * picks one private builder for each runtime type. Each builder gets its supporting data through
 * the shared integration instance. App service calls use the target action's microflow, web
 * service calls use the WSDL description, and REST calls use a logger and an HTTP client builder.
 */
package com.dravivo.integration.actions.microflow

import com.dravivo.basis.component.LocalComponent
import com.dravivo.http.HttpClientBuilder
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.microflow.ExpressionParser
import com.dravivo.integration.model.microflows._
import com.dravivo.integration.model.webservices.ModelWsdlDescription
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.integration.{IntegrationConstants => constants}
import com.dravivo.languages.LanguageParser
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.modules.microflowengine.actions.{MicroflowAction, MicroflowActionFactory, SubMicroflowAction}

import java.util
import scala.collection.JavaConverters._

object IntegrationMicroflowActionFactory {
  /**
   * Names the classes matched in createMicroflowAction; the Scala set becomes a Java set and is
   * cast so its element type fits the declared signature.
   */
  val classes: util.Set[Class[_ <: ModelMicroflowAction]] = Set(
    classOf[ModelAppServiceCallAction],
    classOf[ModelRestCallAction],
    classOf[ModelWebServiceCallAction],
    classOf[ModelExportXmlAction],
    classOf[ModelImportXmlAction]
  ).asJava.asInstanceOf[util.Set[Class[_ <: ModelMicroflowAction]]]
}

class IntegrationMicroflowActionFactory(integration: InternalIntegration) extends MicroflowActionFactory {
  /**
   * Number of dot-separated parts at which a parameter name counts as qualified and is shortened.
   */
  val parameterPartsExpectedLength = 4

  override def createMicroflowAction(component: LocalComponent, modelMicroflowAction: ModelMicroflowAction): MicroflowAction =
    // There is no fallback case, so a model action of any other type raises a MatchError.
    modelMicroflowAction match {
      case a: ModelAppServiceCallAction => createAppServiceCallAction(component, a)
      case a: ModelRestCallAction => createRestCallAction(a)
      case a: ModelWebServiceCallAction => createWebServiceCallAction(a)
      case a: ModelExportXmlAction => createExportAction(a)
      case a: ModelImportXmlAction => createImportAction(a)
    }

  /**
   * Runs an app service call as a sub-microflow. The app service action is looked up by id to find
   * its microflow, and each argument becomes a parsed expression keyed by parameter name.
   */
  private def createAppServiceCallAction(component: LocalComponent, appServiceCallAction: ModelAppServiceCallAction): SubMicroflowAction = {
    val appServiceActionId = appServiceCallAction.getAppServiceAction
    val appServiceAction = integration.model.appServiceActions(appServiceActionId)
    val subMicroflowId = appServiceAction.getMicroflow
    val appServiceCallParameterMappings = appServiceCallAction.getParameterMappings
    val outputVariableName = appServiceCallAction.getOutputVariableName

    // If two mappings reduce to the same name, toMap keeps the later one.
    val parameterMappings: Map[String, MxExpression] = appServiceCallParameterMappings.asScala.map { parameterMapping =>
      val parameter = parameterMapping.getParameter
      // split takes a regular expression, so the dot is escaped. For example, "A.B.C.D" gives four
      // parts and becomes "D", while "A.B" keeps its full name.
      val parts = parameter.split("\\.")
      // A fully qualified parameter name is reduced to its last part
      val parameterName = if (parts.length == parameterPartsExpectedLength)
        parameter.splitTakeLast(".")
      else
        parameter
      val expression = LanguageParser.parseMxExpression(component, parameterMapping.getArgument)
      parameterName -> expression
    }.toMap

    new SubMicroflowAction(component, subMicroflowId, parameterMappings.asJava, outputVariableName)
  }

  private def createRestCallAction(restCallAction: ModelRestCallAction): RestCallAction = {
    // Each REST call action gets its own client builder, which logs to the REST consume log node.
    val logger = integration.core.getLogger(constants.RestConsumeLogNodeName)
    val clientBuilder = new HttpClientBuilder(integration.http, logger)
    val action = new RestCallAction(integration, restCallAction, clientBuilder)
    action
  }

  private def createWebServiceCallAction(webServiceAction: ModelWebServiceCallAction): WebServiceCallAction = {
    val wsdlInfo: ModelWsdlDescription = integration.model.consumedWebServices(webServiceAction.getImportedWebService).getWsdlDescription
    // The parser is built from the integration's own component, not the component passed to
    // createMicroflowAction.
    val parser: ExpressionParser = new ExpressionParser(integration.component)
    new WebServiceCallAction(integration, webServiceAction, wsdlInfo, parser)
  }

  private def createImportAction(importXmlAction: ModelImportXmlAction): ImportAction =
    new ImportAction(integration, importXmlAction)

  private def createExportAction(exportXmlAction: ModelExportXmlAction) =
    new ExportAction(integration, exportXmlAction)
}
