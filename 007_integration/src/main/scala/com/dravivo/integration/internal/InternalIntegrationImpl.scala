package com.dravivo.integration.internal

import java.io.InputStream
import java.util.{Map => JMap}

import com.dravivo.basis.component.{
  InternalCore,
  LocalComponent,
  MxRuntime
}
import com.dravivo.basis.action.user
import com.dravivo.basis.conf.Configuration
import com.dravivo.basis.value.{DravivoValue, EmptyValue}
import com.dravivo.modules.microflowengine.MicroflowEngine
import com.dravivo.basis.event.EventConstants
import com.dravivo.basis.session.Languages
import com.dravivo.http.internal.InternalHttp
import com.dravivo.integration.Integration
import com.dravivo.integration.IntegrationConstants.{WebServiceDocumentationHandler, WebServiceHandler}
import com.dravivo.integration.actions.admin.GetMSDAction
import com.dravivo.integration.requesthandlers.WebserviceRequestHandler
import com.dravivo.integration.webservices.publish.PublishedWebserviceModuleImpl
import com.dravivo.integration.webservices.publish.documentation.WebserviceDocHandler
import com.dravivo.integration.model.ModelClassMap
import com.dravivo.integration.model.appservices.ModelAppServiceAction
import com.dravivo.integration.model.exportmappings.ModelExportMapping
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.model.internal.{
  IntegrationModel,
  IntegrationModelImpl
}
import com.dravivo.integration.model.webservices.{
  ModelImportedWebService,
  ModelVersionedService
}
import com.dravivo.integration.model.xmlschemas.ModelXmlSchema
import com.dravivo.modelstorage.{
  ComponentModelStore,
  ProjectModelStore
}
import com.dravivo.systemwideinterfaces.{DravivoRuntimeException, IWebserviceResponse}
import com.dravivo.systemwideinterfaces.core.{
  IContext,
  IDravivoObject
}
import org.osgi.service.component.annotations.{
  Activate,
  Component,
  Reference
}
import org.osgi.service.event.{
  Event,
  EventHandler
}

import scala.annotation.meta.setter
import scala.util.Try
import scala.jdk.CollectionConverters._

@Component(
  immediate = true,
  service = Array(
    classOf[Integration],
    classOf[InternalIntegration],
    classOf[EventHandler]
  ),
  property = Array("event.topics:String=com/dravivo/events/model/loaded|com/dravivo/events/runtime/beforeRunning")
)
class InternalIntegrationImpl extends InternalIntegration with EventHandler {

  @(Reference @setter)
  var runtime: MxRuntime = _

  @(Reference @setter)
  var configuration: Configuration = _

  @(Reference @setter)
  var http: InternalHttp = _

  @(Reference @setter)
  var languages: Languages = _

  @(Reference @setter)
  var actorSystemWrapper: ActorSystemWrapper = _

  /**
   * Set when the model-loaded event arrives; null before.
   */
  var model: IntegrationModel = _
  var component: LocalComponent = _

  /**
   * Runs after the references are injected, so runtime is set when the model classes are
   * registered, before the model loads.
   */
  @Activate
  def start(): Unit = {
    runtime.registerModelClasses(ModelClassMap.classes)
  }

  override def handleEvent(event: Event) = {

    event.getTopic match {
      case EventConstants.ModelLoadedTopic => handleModelLoadedEvent(event)
      // Only the two topics listed in the event.topics property reach this match; any other topic
      // would throw a MatchError, so a new subscription needs its own case here.
      case EventConstants.RuntimeBeforeRunningTopic => handleRuntimeBeforeRunningEvent
    }
  }

  private def handleModelLoadedEvent(event: Event): Unit = {
    // Every accessor below delegates to this component, so they return or throw on null until the
    // model-loaded event has run.
    component = runtime.getMainComponent()
    // Development mode decides whether draft service versions are published.
    model = new IntegrationModelImpl(componentStore.getModules.asScala, configuration)
  }

  /**
   * Depends on state set while handling the model-loaded event (component, model), so it must run
   * after that event. The request handlers of the published services are registered here.
   */
  private def handleRuntimeBeforeRunningEvent: Unit = {
    actorSystemWrapper.system
    PublishedWebserviceModuleImpl(this, model.publishedVersionsByService).foreach { webServiceModule =>
      runtime.registerAdminAction(new GetMSDAction(this, webServiceModule))
      // IntegrationRequestHandlers replaces these registrations once all its parts compile.
      runtime.addRequestHandler(WebServiceHandler, new WebserviceRequestHandler(webServiceModule))
      runtime.addRequestHandler(WebServiceDocumentationHandler,
        new WebserviceDocHandler(this, model.publishedVersionsByService, webServiceModule))
    }
  }

  override def core: InternalCore = {
    return component.core
  }

  override def componentStore: ComponentModelStore = {
    return component.store()
  }

  override def projectStore: ProjectModelStore = {
    return component.projectStore
  }

  override def microflowEngine: MicroflowEngine = {
    return component.microflowEngine()
  }

  override def executeMicroflow(context: IContext, microflow: String, arguments: Map[String, Option[DravivoValue]],
                                withTransaction: Boolean, useExecuteWithSystemContext: Boolean,
                                removeDispatchMessage: Boolean): Try[Option[DravivoValue]] = Try {
    val runContext = if (useExecuteWithSystemContext) user.toContext(context).createSudoClone else context
    if (withTransaction) runContext.startTransaction()
    try {
      val result = microflowEngine.execute(runContext, microflow, arguments.map { case (name, value) => name -> value.getOrElse(EmptyValue) })
      if (withTransaction) runContext.endTransaction()
      result.toOption
    } catch {
      case e: Throwable =>
        if (withTransaction) runContext.rollbackTransAction()
        throw e
    }
  }

  /**
   * Same as the validating overload with validation off.
   */
  def importXmlStream(context: IContext, xmlStream: InputStream, xmlToDomainMappingName: String, mappingParameter: IDravivoObject): Unit = {
    importXmlStream(context, xmlStream, xmlToDomainMappingName, mappingParameter, false)
  }

  /**
   * Same as the full overload with validation off.
   */
  def importXmlStream(context: IContext, xmlStream: InputStream, xmlToDomainMappingName: String, mappingParameter: IDravivoObject, storeResultInVariable: Boolean, limit: Int, hasListReturnValue: Boolean): Object = {
    importXmlStream(context, xmlStream, xmlToDomainMappingName, mappingParameter, storeResultInVariable, limit, hasListReturnValue, false)
  }

  /**
   * Imports with storeResultInVariable and hasListReturnValue false and a fixed limit of -1, and
   * returns nothing.
   */
  override def importXmlStream(context: IContext, xmlStream: InputStream, xmlToDomainMappingName: String, mappingParameter: IDravivoObject, shouldValidate: Boolean): Unit = {
    importXmlStream(context, xmlStream, xmlToDomainMappingName, mappingParameter, false, -1, false, shouldValidate)
  }

  override def importXmlStream(context: IContext, xmlStream: InputStream, xmlToDomainMappingName: String, mappingParameter: IDravivoObject, storeResultInVariable: Boolean, limit: Int, hasListReturnValue: Boolean, shouldValidate: Boolean): Object = {
    throw new DravivoRuntimeException("Import with mappings is not in this build yet")
  }

  override def importJsonStream(context: IContext, jsonStream: InputStream, importMappingName: String, mappingParameter: IDravivoObject, shouldValidate: Boolean): Unit = {
    importJsonStream(context, jsonStream, importMappingName, mappingParameter, false, -1, false, shouldValidate)
  }

  override def importJsonStream(context: IContext, jsonStream: InputStream, importMappingName: String, mappingParameter: IDravivoObject, storeResultInVariable: Boolean, limit: Int, hasListReturnValue: Boolean, shouldValidate: Boolean): Object = {
    throw new DravivoRuntimeException("Import with mappings is not in this build yet")
  }

  override def callWebservice(location: String, soapAction: String, soapRequestMessage: String): IWebserviceResponse = {
    throw new DravivoRuntimeException("Calling web services is not in this build yet")
  }

  override def callWebservice(location: String, soapAction: String, soapRequestMessage: InputStream): IWebserviceResponse = {
    throw new DravivoRuntimeException("Calling web services is not in this build yet")
  }

  /**
   * These getters answer Java views of the model loaded last; a name that the model does not hold
   * gives null.
   */
  override def getWsdlFiles: JMap[String, ModelImportedWebService] = {
    return model.consumedWebServices.asJava
  }

  override def getXmlSchemas: JMap[String, ModelXmlSchema] = {
    return model.xmlSchemas.asJava
  }

  override def getXmlToDomainMappings: JMap[String, ModelImportMapping] = {
    return model.importMappings.asJava
  }

  override def getImportMappings: JMap[String, ModelImportMapping] = {
    return model.importMappings.asJava
  }

  override def getImportMapping(mappingIdentifier: String): ModelImportMapping = {
    return model.importMappings.get(mappingIdentifier).orNull
  }

  override def getPublishedServiceTypes: JMap[String, java.lang.Boolean] = {
    return model.publishedVersionsByService.keys.map(name => name -> java.lang.Boolean.valueOf(model.isAppService(name))).toMap.asJava
  }

  override def getPublishedServices: JMap[String, JMap[Integer, ModelVersionedService]] = {
    return model.publishedVersionsByService.map {
      case (name, versions) => name -> versions.map { case (version, service) => Integer.valueOf(version) -> service }.asJava
    }.asJava
  }

  override def getWsdlFile(wsdlFileName: String): ModelImportedWebService = {
    return model.consumedWebServices.get(wsdlFileName).orNull
  }

  override def getDomainToXMLMapping(xmlMappingName: String): ModelExportMapping = {
    return model.exportMappings.get(xmlMappingName).orNull
  }

  override def getExportMapping(xmlMappingName: String): ModelExportMapping = {
    return model.exportMappings.get(xmlMappingName).orNull
  }

  override def getAppServiceAction(appServiceActionName: String): ModelAppServiceAction = {
    return model.appServiceActions.get(appServiceActionName).orNull
  }

}
