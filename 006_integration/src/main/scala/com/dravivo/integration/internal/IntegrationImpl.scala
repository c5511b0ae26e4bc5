/*
 * Indexes the main component's model documents after each model-loaded event and serves them to
 * XML import and web service code. Per module, XML schemas, import and export mappings and
 * imported services go into maps keyed by qualified name, and non-draft published service versions
 * are grouped under each service's name. The same pass builds a WebserviceModule over the
 * published services and imported services. The before-running event then registers an admin
 * action and two request handlers that share that module. The call and import methods read
 * `component` and `webServiceModule`, which stay null until the model-loaded event has been
 * handled.
 */
package com.dravivo.integration.internal

import java.io.InputStream
import java.util

import com.dravivo.`integration`.model.exportmappings.ModelExportMapping
import com.dravivo.`integration`.model.importmappings.ModelImportMapping
import com.dravivo.`integration`.model.webservices._
import com.dravivo.`integration`.model.{ModelClassMap, xmlschemas}
import com.dravivo.`integration`.webservices.WebserviceModule
import com.dravivo.`integration`.webservices.call.RequestInfo
import com.dravivo.`integration`.{Integration, IntegrationConstants}
import aQute.bnd.annotation.component._

import scala.collection.JavaConverters._
import com.google.common.collect.Maps
import com.dravivo.core.component.{LocalComponent, MxRuntime}
import com.dravivo.core.conf.Configuration
import com.dravivo.core.event.EventConstants
import com.dravivo.logging.ILogManager
import com.dravivo.m2ee.api.{IAppContainer, IMxRuntime}
import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.systemwideinterfaces.IWebserviceResponse
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.osgi.service.event.{Event, EventHandler}

/**
 * The event.topics property delivers just the two topics that handleEvent matches, and provide
 * exposes the instance both as Integration and as an event handler.
 */
@Component(
  immediate = true,
  provide = Array(classOf[Integration], classOf[EventHandler]),
  properties = Array("event.topics:String=com/dravivo/events/model/loaded|com/dravivo/events/runtime/beforeRunning")
)
class IntegrationImpl extends Integration with EventHandler {

  var logManager: ILogManager = null
  var appContainer: IAppContainer = null
  var runtime: MxRuntime = null

  @Reference
  def setLogManager(logManager: ILogManager) {
    this.logManager = logManager
  }

  @Reference
  def setAppContainer(appContainer: IAppContainer) {
    this.appContainer = appContainer
  }

  @Reference
  def setMxRuntime(runtime: IMxRuntime) {
    // The cast throws ClassCastException if the bound IMxRuntime is not an MxRuntime.
    this.runtime = runtime.asInstanceOf[MxRuntime]
  }

  /**
   * The getters return these maps themselves, so callers see later changes.
   */
  val xmlSchemas: util.Map[String, xmlschemas.ModelXmlSchema] = Maps.newHashMap
  val wsdlFiles: util.Map[String, ModelImportedService] = Maps.newHashMap
  val publishedServiceTypes: util.Map[String, java.lang.Boolean] = Maps.newHashMap()
  /**
   * Outer key is the published service's simple name, inner key its version number.
   */
  val publishedServices: util.Map[String, util.Map[Integer, ModelVersionedService]] = Maps.newHashMap()
  val xmlToDomainMappings: util.Map[String, ModelImportMapping] = Maps.newHashMap
  val domainToXMLMappings: util.Map[String, ModelExportMapping] = Maps.newHashMap
  var component: LocalComponent = null
  var webServiceModule: WebserviceModule = null

  @Activate
  def start {
    // Runs on activation, when the runtime reference is already bound.
    runtime.registerModelClasses(ModelClassMap.classes)
    runtime.registerMicroflowActionFactory(new MicroflowActionFactory(this), ActionFactoryRegistry.getActionFactory)
  }

  override def handleEvent(event: Event) {
    // The match has no default case, so any other topic would raise a MatchError.
    event.getTopic match {
      case EventConstants.ModelLoadedTopic => handleModelLoadedEvent(event)
      case EventConstants.RuntimeBeforeRunningTopic => handleRuntimeBeforeRunningEvent
    }
  }

  /**
   * Documents are read from the runtime's main component, not from the event's store. Maps are
   * never cleared, so a later load overwrites entries with equal keys and keeps the rest.
   */
  def handleModelLoadedEvent(event: Event) {
    val store = event.getProperty(EventConstants.ModelStore).asInstanceOf[ProjectModelStore]
    val project = store.getProject
    component = runtime.getMainComponent
    for (module <- component.store.getModules.asScala) {
      for (schema <- module.getDocuments(classOf[xmlschemas.ModelXmlSchema]).asScala) {
        xmlSchemas.put(schema.getQualifiedName, schema)
      }
      for (mapping <- module.getDocuments(classOf[ModelImportMapping]).asScala) {
        xmlToDomainMappings.put(mapping.getQualifiedName, mapping)
      }
      for (publishedServiceBase <- module.getDocuments(classOf[ModelPublishedServiceBase]).asScala) {
        // The flag is true only for a ModelProvidedService; other published kinds map to false.
        publishedServiceTypes.put(publishedServiceBase.getName, publishedServiceBase.isInstanceOf[ModelProvidedService])
        val versionServicesMap = Maps.newHashMap[Integer, com.dravivo.`integration`.model.webservices.ModelVersionedService]()
        // The inner map is registered first and filled in place; a later service with the same
        // name in another module replaces it. Example: versions 1 (draft), 2 and 3 leave keys 2
        // and 3.
        publishedServices.put(publishedServiceBase.getName, versionServicesMap)
        for (versionedService <- publishedServiceBase.getVersionedWebServices.asScala) {
          // versions still in draft state are left out
          if (versionedService.getAppServiceState != ModelAppServiceState.DRAFT) {
            versionServicesMap.put(versionedService.getVersionNumber, versionedService)
          }
        }
      }
      for (importedWebService <- module.getDocuments(classOf[ModelImportedService]).asScala) {
        wsdlFiles.put(importedWebService.getQualifiedName, importedWebService)
      }
      for (mapping <- module.getDocuments(classOf[ModelExportMapping]).asScala) {
        domainToXMLMappings.put(mapping.getQualifiedName, mapping)
      }
    }
    // values() is a live view over wsdlFiles, not a copy.
    webServiceModule = new WebserviceModule(this, component, publishedServices, wsdlFiles.values())
  }

  def handleRuntimeBeforeRunningEvent {
    // Relies on webServiceModule built by the model-loaded handler; it is null if that event has
    // not been handled.
    appContainer.registerAdminAction(new AdminAction(this, webServiceModule))
    runtime.addRequestHandler(IntegrationConstants.WebServiceHandler, new WebServiceHandler(component, webServiceModule))
    runtime.addRequestHandler(IntegrationConstants.WebServiceDocumentationHandler, new WebServiceDocumentationHandler(component, webServiceModule))
  }

  override def importXmlStream(context: IContext, xmlStream: InputStream, xmlToDomainMappingName: String, mappingParameter: IDravivoObject) {
    // Uses the defaults false, -1 and false for the longer overload's last three arguments and
    // discards the result.
    new XmlImporter(this, component, context).importXml(xmlStream, xmlToDomainMappingName, mappingParameter, false, -1, false)
  }

  override def importXmlStream(context: IContext, xmlStream: InputStream, xmlToDomainMappingName: String, mappingParameter: IDravivoObject, storeResultInVariable: Boolean, limit: Int, hasListReturnValue: Boolean): Object = {
    new XmlImporter(this, component, context).importXml(xmlStream, xmlToDomainMappingName, mappingParameter, storeResultInVariable, limit, hasListReturnValue)
  }

  override def callWebservice(location: String, soapAction: String, soapRequestMessage: String) : IWebserviceResponse = {
    return webServiceModule.callWebservice(location, soapAction, soapRequestMessage)
  }

  override def callWebservice(location: String, soapAction: String, soapRequestMessage: InputStream) : IWebserviceResponse = {
    return webServiceModule.callWebservice(location, soapAction, soapRequestMessage)
  }

  def callWebservice(configuration: Configuration, location: String, soapAction: String, requestInfo: RequestInfo) : IWebserviceResponse = {
    return webServiceModule.callWebservice(configuration, location, soapAction, requestInfo)
  }

  override def getWsdlFiles : util.Map[String, ModelImportedService] = {
    return wsdlFiles
  }

  override def getXmlSchemas : util.Map[String, xmlschemas.ModelXmlSchema] = {
    return xmlSchemas
  }

  override def getXmlToDomainMappings : util.Map[String , ModelImportMapping]= {
    return xmlToDomainMappings
  }

  override def getPublishedServiceTypes: util.Map[String, java.lang.Boolean] = {
    return publishedServiceTypes
  }

  override def getPublishedServices: util.Map[String, util.Map[Integer, ModelVersionedService]] = {
    return publishedServices
  }

  /**
   * HashMap.get gives null for an unknown name.
   */
  override def getWsdlFile(wsdlFileName: String): ModelImportedService = {
    return wsdlFiles.get(wsdlFileName)
  }

  override def getDomainToXMLMapping(xmlMappingName: String): ModelExportMapping = {
    return domainToXMLMappings.get(xmlMappingName)
  }

}
