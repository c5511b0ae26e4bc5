package com.dravivo.integration.internal;

import java.io.InputStream
import java.util.Map

import aQute.bnd.annotation.component.{
  Activate,
  Component,
  Reference
}
import com.google.common.collect.Maps
import com.dravivo.core.cache.MxObjectCache
import com.dravivo.core.component.{
  ICore,
  LocalComponent,
  MxRuntime
}
import com.dravivo.core.conf.Configuration
import com.dravivo.core.event.EventConstants
import com.dravivo.integration.Integration
import com.dravivo.integration.IntegrationConstants.{
  RestHandler,
  WebServiceDocumentationHandler,
  WebServiceHandler
}
import com.dravivo.integration.actions.admin.GetMSDAction
import com.dravivo.integration.actions.microflow.IntegrationMicroflowActionFactory
import com.dravivo.integration.model.ModelClassMap
import com.dravivo.integration.model.appservices.{
  ModelAppServiceAction,
  ModelConsumedAppService
}
import com.dravivo.integration.model.exportmappings.ModelExportMapping
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.model.integration.{
  ModelPublishedRestService,
  ModelVersionedService
}
import com.dravivo.integration.model.rest.ModelPublishedRestServiceImpl
import com.dravivo.integration.model.webservices.{
  ModelAppServiceState,
  ModelImportedService,
  ModelProvidedService,
  ModelPublishedServiceBaseImpl
}
import com.dravivo.integration.model.xmlschemas.ModelXmlSchema
import com.dravivo.integration.requesthandlers.{
  RestRequestHandler,
  WSDocumentationRequestHandler,
  WebserviceRequestHandler
}
import com.dravivo.integration.rest.RestModule
import com.dravivo.integration.webservices.WebserviceModule
import com.dravivo.integration.webservices.call.RequestInfo
import com.dravivo.integration.xmlimporter.XmlImporter
import com.dravivo.logging.ILogManager
import com.dravivo.m2ee.api.{
  IAppContainer,
  IMxRuntime
}
import com.dravivo.modelstorage.{
  ComponentModelStore,
  ProjectModelStore
}
import com.dravivo.modules.microflowengine.MicroflowEngineModule
import com.dravivo.systemwideinterfaces.IWebserviceResponse
import com.dravivo.systemwideinterfaces.core.{
  IContext,
  IDravivoObject
}
import org.osgi.service.event.{
  Event,
  EventHandler
}

import scala.collection.JavaConverters._

@Component(
  immediate = true,
  provide = Array(
    classOf[Integration],
    classOf[EventHandler]
  ),
  properties = Array[String]("event.topics:String=com/dravivo/events/model/loaded|com/dravivo/events/runtime/beforeRunning")
)
class InternalIntegrationImpl extends InternalIntegration with EventHandler {

  private val xmlSchemas: java.util.Map[String, ModelXmlSchema] = Maps.newHashMap()
  private val wsdlFiles: java.util.Map[String, ModelImportedService] = Maps.newHashMap()
  private val publishedServiceTypes: java.util.Map[String, java.lang.Boolean] = Maps.newHashMap()
  private val publishedServices: java.util.Map[String, java.util.Map[Integer, ModelVersionedService]] = Maps.newHashMap()
  private val xmlToDomainMappings: java.util.Map[String, ModelImportMapping] = Maps.newHashMap()
  private val domainToXMLMappings: java.util.Map[String, ModelExportMapping] = Maps.newHashMap()
  private val appServiceActions: java.util.Map[String, ModelAppServiceAction] = Maps.newHashMap()
  private val restServicesByServicePath: scala.collection.mutable.Map[String, ModelPublishedRestService] = new scala.collection.mutable.HashMap[String, ModelPublishedRestService]()
  private var logManager: ILogManager = _
  private var appContainer: IAppContainer = _
  private var webServiceModule: WebserviceModule = _
  private var restModule: RestModule = _
  var runtime: MxRuntime = _
  var component: LocalComponent = _

  @Reference
  def setLogManager(logManager: ILogManager): Unit = this.logManager = logManager

  @Reference
  def setAppContainer(appContainer: IAppContainer): Unit = this.appContainer = appContainer

  @Reference
  def setMxRuntime(runtime: IMxRuntime): Unit = this.runtime = runtime.asInstanceOf[MxRuntime]

  /**
   * Runs after the references are injected, so runtime is set when model classes and microflow
   * actions are registered.
   */
  @Activate
  def start = {
    runtime.registerModelClasses(ModelClassMap.classes)
    runtime.registerMicroflowActionFactory(new IntegrationMicroflowActionFactory(this), IntegrationMicroflowActionFactory.classes)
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
    val modelStore: ProjectModelStore = event.getProperty(EventConstants.ModelStore).asInstanceOf[ProjectModelStore]
    val project = modelStore.getProject
    // Every accessor below delegates to this component, so they return or throw on null until the
    // model-loaded event has run.
    component = runtime.getMainComponent()
    initializeModules()
  }

  private def initializeModules(): Unit = {
    // Development mode decides whether draft service versions are published.
    val isDraftAllowed = component.runtime.getConfiguration().isInDevelopment
    for (module <- component.store().getModules.asScala) {

      for (schema <- module.getDocuments(classOf[ModelXmlSchema]).asScala)
        // Lookup maps are keyed by qualified name; a duplicate name keeps the last document seen.
        xmlSchemas.put(schema.getQualifiedName, schema)

      for (mapping <- module.getDocuments(classOf[ModelImportMapping]).asScala)
        xmlToDomainMappings.put(mapping.getQualifiedName(), mapping)

      populatePublishedServices(module, isDraftAllowed)

      for (wsdlFile <- module.getDocuments(classOf[ModelImportedService]).asScala)
        wsdlFiles.put(wsdlFile.getQualifiedName, wsdlFile)

      for (domainToXmlMapping <- module.getDocuments(classOf[ModelExportMapping]).asScala)
        domainToXMLMappings.put(domainToXmlMapping.getQualifiedName, domainToXmlMapping)

      for (consumedAppService <- module.getDocuments(classOf[ModelConsumedAppService]).asScala) {
        for (action <- consumedAppService.getActions.asScala) {
          appServiceActions.put(action.getQualifiedName, action)
        }
      }

      for (restService <- module.getDocuments(classOf[ModelPublishedRestServiceImpl]).asScala) {
        // Keyed by path, so a later service with the same path replaces an earlier one, across
        // modules too.
        restServicesByServicePath += (restService.getPath -> restService)
      }

    }

    // Built after the loop so the module sees every module's services; the maps are passed by
    // reference, and values() is a live view of wsdlFiles.
    webServiceModule = new WebserviceModule(this, publishedServices, wsdlFiles.values())
    restModule = new RestModule(this)
  }

  def populatePublishedServices(module: com.dravivo.model.projects.ModelModule, isDraftAllowed: Boolean) {
    for (serviceBase <- module.getDocuments(classOf[ModelPublishedServiceBaseImpl]).asScala) {
      // Keyed by the simple name, not the qualified name, so two modules publishing a service with
      // the same name overwrite each other's entries here and in publishedServices.
      publishedServiceTypes.put(serviceBase.getName, serviceBase.isInstanceOf[ModelProvidedService])
      val servicesByVersion = Maps.newHashMap[Integer, ModelVersionedService]
      // The name is registered even when every version is filtered out, leaving an empty version
      // map.
      publishedServices.put(serviceBase.getName, servicesByVersion)
      for (serviceVersion <- serviceBase.getVersionedWebServices().asScala) {
        val appServiceState = serviceVersion.getAppServiceState
        // Draft versions are exposed only in development; otherwise a service with versions 1
        // (draft) and 2 keeps just 2.
        if (isDraftAllowed || (appServiceState != ModelAppServiceState.DRAFT)) {
          val versionNumber = serviceVersion.getVersionNumber
          // A repeated version number replaces the earlier entry.
          servicesByVersion.put(versionNumber, serviceVersion)
        }
      }
    }
  }

  /**
   * Depends on state set while handling the model-loaded event (component, webServiceModule,
   * restServicesByServicePath), so it must run after that event, or null modules get registered.
   */
  private def handleRuntimeBeforeRunningEvent = {
    appContainer.registerAdminAction(new GetMSDAction(this, webServiceModule))
    runtime.addRequestHandler(WebServiceHandler, new WebserviceRequestHandler(component, webServiceModule))
    runtime.addRequestHandler(WebServiceDocumentationHandler, new WSDocumentationRequestHandler(component, webServiceModule))
    // The REST handler is registered only if at least one published REST service was found when
    // the model loaded.
    if (restServicesByServicePath.nonEmpty) {
      runtime.addRequestHandler(RestHandler, new RestRequestHandler(this, restModule))
    }
  }

  override def getRestServicesByServicePath: scala.collection.immutable.Map[String, ModelPublishedRestService] = {
    // Returns an immutable copy, so later changes to the map are not seen by callers.
    return restServicesByServicePath.toMap
  }

  override def core: ICore = {
    return component.core
  }

  override def configuration: Configuration = {
    return component.configuration
  }

  override def microflowEngine: MicroflowEngineModule = {
    return component.microflowEngine()
  }

  override def componentStore: ComponentModelStore = {
    return component.store()
  }

  override def mxObjectCache: MxObjectCache = {
    return component.mxObjectCache()
  }

  override def projectStore: ProjectModelStore = {
    return component.projectStore
  }

  /**
   * Same as the validating overload with validation off.
   */
  override def importXmlStream(context: IContext, xmlStream: InputStream, xmlToDomainMappingName: String, mappingParameter: IDravivoObject): Unit = {
    importXmlStream(context, xmlStream, xmlToDomainMappingName, mappingParameter, false)
  }

  /**
   * Same as the full overload with validation off.
   */
  override def importXmlStream(context: IContext, xmlStream: InputStream, xmlToDomainMappingName: String, mappingParameter: IDravivoObject, storeResultInVariable: Boolean, limit: Int, hasListReturnValue: Boolean): Object = {
    importXmlStream(context, xmlStream, xmlToDomainMappingName, mappingParameter, storeResultInVariable, limit, hasListReturnValue, false)
  }

  /**
   * Imports with storeResultInVariable and hasListReturnValue false and a fixed limit of -1, and
   * returns nothing.
   */
  override def importXmlStream(context: IContext, xmlStream: InputStream, xmlToDomainMappingName: String, mappingParameter: IDravivoObject, shouldValidate: Boolean): Unit = {
    val importer: XmlImporter = new XmlImporter(this, context)
    importer.importXmlStream(xmlStream, xmlToDomainMappingName, mappingParameter, false, -1, false, shouldValidate)
  }

  override def importXmlStream(context: IContext, xmlStream: InputStream, xmlToDomainMappingName: String, mappingParameter: IDravivoObject, storeResultInVariable: Boolean, limit: Int, hasListReturnValue: Boolean, shouldValidate: Boolean): Object = {
    val importer: XmlImporter = new XmlImporter(this, context)
    importer.importXmlStream(xmlStream, xmlToDomainMappingName, mappingParameter, storeResultInVariable, limit, hasListReturnValue, shouldValidate)
  }

  override def callWebservice(location: String, soapAction: String, soapRequestMessage: String): IWebserviceResponse = {
    return webServiceModule.callWebservice(location, soapAction, soapRequestMessage)
  }

  override def callWebservice(location: String, soapAction: String, soapRequestMessage: InputStream): IWebserviceResponse = {
    return webServiceModule.callWebservice(location, soapAction, soapRequestMessage)
  }

  override def callWebservice(configuration: Configuration, location: String, soapAction: String, requestInfo: RequestInfo): IWebserviceResponse = {
    return webServiceModule.callWebservice(configuration, location, soapAction, requestInfo)
  }

  /**
   * Unlike the REST lookup, these getters hand out the live mutable maps.
   */
  override def getWsdlFiles: Map[String, ModelImportedService] = {
    return wsdlFiles
  }

  override def getXmlSchemas: Map[String, ModelXmlSchema] = {
    return xmlSchemas
  }

  override def getXmlToDomainMappings: Map[String, ModelImportMapping] = {
    return xmlToDomainMappings
  }

  override def getPublishedServiceTypes: Map[String, java.lang.Boolean] = {
    return publishedServiceTypes
  }

  override def getPublishedServices: Map[String, Map[Integer, ModelVersionedService]] = {
    return publishedServices
  }

  override def getWsdlFile(wsdlFileName: String): ModelImportedService = {
    // Returns null when no document has that qualified name; the two lookups below do the same.
    return wsdlFiles.get(wsdlFileName)
  }

  override def getDomainToXMLMapping(xmlMappingName: String): ModelExportMapping = {
    return domainToXMLMappings.get(xmlMappingName)
  }

  override def getAppServiceAction(appServiceActionName: String): ModelAppServiceAction = {
    return appServiceActions.get(appServiceActionName)
  }

}
