/*
 * An OSGi component that serves the integration features: mapping-based XML and JSON import and
 * export, microflow execution, outgoing SOAP calls and read-only views of the integration model.
 * At activation it registers the model classes and the microflow action factories. The
 * model-loaded event then fills component, model and consumedWebserviceModule, and the
 * before-running event reads that model to register the published-service admin actions and
 * request handlers. The core, store, engine and getter members all read those fields, so they work
 * only after the model-loaded event. Imports and exports look their mapping up by name in the
 * loaded model.
 */
package com.dravivo.integration.internal

import java.io.InputStream
import java.util.{Map => JMap}

import com.dravivo.basis.component.{
  InternalCore,
  LocalComponent,
  MxRuntime
}
import com.dravivo.basis.action.user
import com.dravivo.basis.actionmanagement.ActionManager
import com.dravivo.basis.conf.Configuration
import com.dravivo.basis.value.{DravivoValue, EmptyValue, ObjectValue}
import com.dravivo.integration.importer.{ImportParameter, Wire}
import com.dravivo.integration.importer.xml.XmlImporter
import com.dravivo.integration.exporter.json.ImplicitJsonExporter
import com.dravivo.integration.exporter.xml.XmlExporter
import com.dravivo.integration.model.microflows.ModelNullValueOption
import org.apache.axiom.om.OMAbstractFactory
import com.dravivo.integration.model.microflows.ModelContentType
import com.dravivo.model.microflows.ModelCommitEnum
import com.dravivo.modules.microflowengine.MicroflowEngine
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionRegistry
import com.dravivo.integration.actions.microflow.IntegrationMicroflowActions
import com.dravivo.basis.event.EventConstants
import com.dravivo.basis.session.{Languages, UserManager}
import com.dravivo.http.internal.InternalHttp
import com.dravivo.http.{HttpExecutor, HttpHeaders, HttpLocation, LoggableHttpClientCacheImpl}
import com.dravivo.integration.{Integration, IntegrationConstants, WebserviceException}
import com.dravivo.integration.http.HttpBody
import com.dravivo.integration.model.microflows.ModelContentType
import com.dravivo.integration.model.webservices.ModelSoapVersion
import com.dravivo.integration.webservices.SoapVersion
import com.dravivo.integration.webservices.call.{ConsumedWebserviceModule, ConsumedWebserviceModuleImpl, WebserviceResponse, WebserviceValidator}
import com.dravivo.integration.actions.admin.GetMSDAction
import com.dravivo.integration.requesthandlers.IntegrationRequestHandlers
import com.dravivo.integration.webservices.publish.PublishedWebserviceModuleImpl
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
import javax.xml.ws.soap.SOAPFaultException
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
import scala.collection.mutable
import scala.util.{Failure, Success, Try, Using}
import scala.jdk.CollectionConverters._

/**
 * Immediate activation creates the instance as soon as its references resolve; the event.topics
 * property names the two topics that handleEvent matches.
 */
@Component(
  immediate = true,
  service = Array(
    classOf[Integration],
    classOf[InternalIntegration],
    classOf[EventHandler]
  ),
  property = Array("event.topics:String=com/dravivo/events/model/loaded|com/dravivo/events/runtime/beforeRunning")
)
/**
 * The mutable vars below are written by the component runtime and by the event handlers rather
 * than passed to a constructor.
 */
class InternalIntegrationImpl extends InternalIntegration with EventHandler {

  // The meta-annotation puts @Reference on the generated setter, so the component runtime injects
  // each of these references by calling runtime_= and the like.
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

  @(Reference @setter)
  var microflowActionRegistry: MicroflowActionRegistry = _

  /**
   * Set when the model-loaded event arrives; None when the app imports no web services.
   */
  var consumedWebserviceModule: Option[ConsumedWebserviceModule] = None

  /**
   * Set when the model-loaded event arrives; null before.
   */
  var model: IntegrationModel = _
  /**
   * The main component of the runtime; core, the model stores, the microflow engine and the action
   * manager are all read through it.
   */
  var component: LocalComponent = _

  /**
   * Runs after the references are injected, so runtime is set when the model classes are
   * registered, before the model loads, and the registry when the action factories are.
   */
  @Activate
  def start(): Unit = {
    runtime.registerModelClasses(ModelClassMap.classes)
    // Each factory returned for this instance and the current value of consumedWebserviceModule is
    // registered with the injected registry.
    IntegrationMicroflowActions(this, consumedWebserviceModule).foreach(microflowActionRegistry.registerMicroflowActionFactory)
  }

  override def handleEvent(event: Event) = {

    // The match has no other case, so an event on any topic outside the two below throws a
    // MatchError; the component's event.topics property limits delivery to these two.
    event.getTopic match {
      case EventConstants.ModelLoadedTopic => handleModelLoadedEvent(event)
      case EventConstants.RuntimeBeforeRunningTopic => handleRuntimeBeforeRunningEvent
    }
  }

  private def handleModelLoadedEvent(event: Event): Unit = {
    // component is assigned first because componentStore, used on the next line, reads it.
    component = runtime.getMainComponent()
    model = new IntegrationModelImpl(componentStore.getModules.asScala, configuration)
    // The model is built before this call, since the call passes model.consumedWebServices.
    consumedWebserviceModule = ConsumedWebserviceModuleImpl(this, model.consumedWebServices)
  }

  /**
   * Depends on state set while handling the model-loaded event (component, model), so it must run
   * after that event. The request handlers of the published services are registered here.
   */
  private def handleRuntimeBeforeRunningEvent: Unit = {
    val webserviceModule = PublishedWebserviceModuleImpl(this, model.publishedVersionsByService)
    // Foreach on the Option registers the MSD admin action only when a published-service module
    // was built.
    webserviceModule.foreach(module => runtime.registerAdminAction(new GetMSDAction(this, module)))
    // Every (path, handler) pair produced for the published services is added to the runtime under
    // its path.
    IntegrationRequestHandlers(webserviceModule, this, languages, actorSystemWrapper.system).foreach {
      case (path, handler) => runtime.addRequestHandler(path, handler)
    }
  }


  override def userManager: UserManager = new UserManager(languages)

  override def core: InternalCore = {
    // Reads component, which stays null until the model-loaded event, so calling this earlier
    // throws a NullPointerException.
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

  /**
   * The setting rounding.mode (a name such as HALF_EVEN); HALF_UP without it.
   */
  override def roundingMode: scala.math.BigDecimal.RoundingMode.Value =
    // RoundingMode.withName throws NoSuchElementException for a name that is not a value of the
    // enumeration, such as a misspelled HALF_EVN.
    configuration.get("rounding.mode").map(scala.math.BigDecimal.RoundingMode.withName).getOrElse(scala.math.BigDecimal.RoundingMode.HALF_UP)
  override def actionManager: ActionManager = component.actionManager

  override def executeMicroflow(context: IContext, microflow: String, arguments: Map[String, Option[DravivoValue]],
                                withTransaction: Boolean, useExecuteWithSystemContext: Boolean,
                                removeDispatchMessage: Boolean): Try[Option[DravivoValue]] = Try {
    // With useExecuteWithSystemContext, the microflow runs in a sudo clone of the user's context,
    // and the transaction below is opened on that clone, not on the caller's context.
    val runContext = if (useExecuteWithSystemContext) user.toContext(context).createSudoClone else context
    if (withTransaction) runContext.startTransaction()
    try {
      // An argument given as None reaches the engine as EmptyValue, so Map("a" -> None) is passed
      // as Map("a" -> EmptyValue).
      val result = microflowEngine.execute(runContext, microflow, arguments.map { case (name, value) => name -> value.getOrElse(EmptyValue) })
      if (withTransaction) runContext.endTransaction()
      result.toOption
    } catch {
      // Any throwable rolls back the opened transaction and is rethrown; the enclosing Try then
      // turns a non-fatal one into a Failure.
      case e: Throwable =>
        if (withTransaction) runContext.rollbackTransAction()
        throw e
    }
  }

  def importXmlStream(context: IContext, xmlStream: InputStream, xmlToDomainMappingName: String, mappingParameter: IDravivoObject): Unit = {
    // Delegates with shouldValidate false.
    importXmlStream(context, xmlStream, xmlToDomainMappingName, mappingParameter, false)
  }

  def importXmlStream(context: IContext, xmlStream: InputStream, xmlToDomainMappingName: String, mappingParameter: IDravivoObject, storeResultInVariable: Boolean, limit: Int, hasListReturnValue: Boolean): Object = {
    // Keeps the result-returning signature without validation by passing shouldValidate false.
    importXmlStream(context, xmlStream, xmlToDomainMappingName, mappingParameter, storeResultInVariable, limit, hasListReturnValue, false)
  }

  override def importXmlStream(context: IContext, xmlStream: InputStream, xmlToDomainMappingName: String, mappingParameter: IDravivoObject, shouldValidate: Boolean): Unit = {
    // With storeResultInVariable false, the limit of -1 and the list flag have no effect, and the
    // null result is dropped.
    importXmlStream(context, xmlStream, xmlToDomainMappingName, mappingParameter, false, -1, false, shouldValidate)
  }

  override def importXmlStream(context: IContext, xmlStream: InputStream, xmlToDomainMappingName: String, mappingParameter: IDravivoObject, storeResultInVariable: Boolean, limit: Int, hasListReturnValue: Boolean, shouldValidate: Boolean): Object = {
    importStream(context, xmlStream, xmlToDomainMappingName, mappingParameter, storeResultInVariable, limit, hasListReturnValue, shouldValidate, ModelContentType.XML)
  }

  override def importJsonStream(context: IContext, jsonStream: InputStream, importMappingName: String, mappingParameter: IDravivoObject, shouldValidate: Boolean): Unit = {
    // Same defaults as the XML overload: nothing is stored, no limit, and the null result is
    // dropped.
    importJsonStream(context, jsonStream, importMappingName, mappingParameter, false, -1, false, shouldValidate)
  }

  override def importJsonStream(context: IContext, jsonStream: InputStream, importMappingName: String, mappingParameter: IDravivoObject, storeResultInVariable: Boolean, limit: Int, hasListReturnValue: Boolean, shouldValidate: Boolean): Object = {
    importStream(context, jsonStream, importMappingName, mappingParameter, storeResultInVariable, limit, hasListReturnValue, shouldValidate, ModelContentType.JSON)
  }


  /**
   * Lazy, so the cache is first built on the first SOAP call, after the model-loaded event has set
   * the component that core reads.
   */
  private lazy val webserviceClients = new LoggableHttpClientCacheImpl(http.httpClientBuilder, http.configuration.getCleanupAfter,
    core.getLogger(IntegrationConstants.WebServicesLogNodeName))

  /**
   * The limit counts only when the result is kept. Without storeResultInVariable the answer is
   * null; with it, the list of root objects, or the last root object (null for none).
   */
  private def importStream(context: IContext, stream: InputStream, mappingName: String, mappingParameter: IDravivoObject, storeResultInVariable: Boolean,
                           limit: Int, hasListReturnValue: Boolean, shouldValidate: Boolean, contentType: ModelContentType): Object = {
    // The throw sits in getOrElse's by-name default, so it runs only when no import mapping has
    // that name.
    val mapping = model.importMappings.getOrElse(mappingName, throw new DravivoRuntimeException(s"Import mapping '$mappingName' does not exist"))
    // A limit is passed only when the result is stored; otherwise -1 goes in its place, and the
    // import always commits (ModelCommitEnum.YES).
    val parameter = ImportParameter(mapping, Option(mappingParameter).map(ObjectValue(_)), None, shouldValidate,
      if (storeResultInVariable) limit else -1, ModelCommitEnum.YES)
    doImportStream(context, stream, parameter, contentType) match {
      case Failure(e) => throw e
      // This case comes before the list case, so hasListReturnValue is ignored when nothing is
      // stored; for objects List(a, b) with storing on, the list flag gives a Java list [a, b] and
      // no list flag gives b.
      case Success(_) if !storeResultInVariable => null
      case Success(objects) if hasListReturnValue => new java.util.ArrayList[IDravivoObject](objects.asJava)
      case Success(objects) => objects.lastOption.orNull
    }
  }

  override def doExportToStream(context: IContext, mappingName: String, value: Option[DravivoValue], showContentForBinariesInObject: Boolean,
                                fixedContentType: Option[ModelContentType]): InputStream = {
    // An unknown export mapping name throws DravivoRuntimeException before any exporter is made.
    val mapping = model.exportMappings.getOrElse(mappingName, throw new DravivoRuntimeException(s"Export mapping '$mappingName' does not exist"))
    // A fixed content type wins; otherwise a mapping whose JSON structure is empty is exported as
    // XML and any other as JSON.
    fixedContentType.getOrElse(if (mapping.getJsonStructure.isEmpty) ModelContentType.XML else ModelContentType.JSON) match {
      case ModelContentType.XML =>
        // Using.resource closes the exporter once exportToStream has returned its stream; each
        // call gets a fresh empty map.
        Using.resource(new XmlExporter(this, context, mappingName, OMAbstractFactory.getOMFactory, mutable.Map.empty, None))(_.exportToStream(value))
      case ModelContentType.JSON =>
        // The JSON exporter starts from the first root mapping element, and head throws on a
        // mapping with none; null values leave their element out.
        Using.resource(new ImplicitJsonExporter(this, context, mapping.rootMappingElements.head, ModelNullValueOption.LEAVEOUTELEMENT))(_.exportToStream(value))
    }
  }

  override def doImportStream(context: IContext, stream: InputStream, parameter: ImportParameter, contentType: ModelContentType): Try[List[IDravivoObject]] =
    contentType match {
      // A new XML importer is built on each call, while JSON goes through Wire.jsonImporter.
      case ModelContentType.XML => new XmlImporter(this, context).importStream(stream, parameter)
      case ModelContentType.JSON => Wire.jsonImporter(this, context).importStream(stream, parameter)
    }

  override def callWebservice(location: String, soapAction: String, soapRequestMessage: String): IWebserviceResponse = {
    // The string message is encoded as UTF-8 bytes before posting.
    callWebservice(location, soapAction, new java.io.ByteArrayInputStream(soapRequestMessage.getBytes(java.nio.charset.StandardCharsets.UTF_8)))
  }

  /**
   * Posts the SOAP 1.1 message as it is and answers the response body; a SOAP fault or a status
   * other than 2xx throws a WebserviceException.
   */
  override def callWebservice(location: String, soapAction: String, soapRequestMessage: InputStream): IWebserviceResponse = {
    // The version is fixed at SOAP 1.1, which sets the Content-Type header value below.
    val soapVersion = SoapVersion(ModelSoapVersion.SOAP11)
    // The SOAPAction value is wrapped in double quotes, so an action urn:x is sent as "urn:x"
    // including the quotes.
    val headers = new HttpHeaders(Vector(
      HttpHeaders.SOAPAction -> s""""$soapAction"""",
      HttpHeaders.`Content-Type` -> soapVersion.contentType.value))
    val response = for {
      // A location that cannot be parsed into a URI ends the chain as a Failure before any client
      // is fetched.
      uri <- Try(HttpLocation(location).toUri)
      // Clients are cached by host alone with the other key parts fixed, so calls to two ports on
      // one host share a client.
      client = webserviceClients.get((uri.getHost, 0, None, None))
      body <- HttpExecutor.post[Array[Byte]](client, uri, headers, HttpBody(soapRequestMessage).toEntity) { response =>
        // After validation the whole body is read into memory and its stream closed; a response
        // without content yields an empty byte array.
        WebserviceValidator.validate(response, soapVersion).flatMap(_ => Try(response.content.fold(Array.emptyByteArray)(s => try s.readAllBytes() finally s.close())))
      }
    } yield new WebserviceResponse(Some(Left(new java.io.ByteArrayInputStream(body))))
    // A SOAPFaultException becomes a WebserviceException with fault code Server; other failures
    // are rethrown unchanged by get.
    response.recover {
      case e: SOAPFaultException =>
        val fault = e.getFault
        // Throwing inside recover is caught by Try and held as a Failure, so the get below throws
        // this WebserviceException.
        throw new WebserviceException("Server", s"Received SOAP fault, code: ${fault.getFaultCode}, reason: ${fault.getFaultString}", e)
    }.get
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
    // Gives the same map as getImportMappings.
    return model.importMappings.asJava
  }

  override def getImportMappings: JMap[String, ModelImportMapping] = {
    return model.importMappings.asJava
  }

  override def getImportMapping(mappingIdentifier: String): ModelImportMapping = {
    return model.importMappings.get(mappingIdentifier).orNull
  }

  override def getPublishedServiceTypes: JMap[String, java.lang.Boolean] = {
    // Each published service name is mapped to whether the model marks it as an app service.
    return model.publishedVersionsByService.keys.map(name => name -> java.lang.Boolean.valueOf(model.isAppService(name))).toMap.asJava
  }

  override def getPublishedServices: JMap[String, JMap[Integer, ModelVersionedService]] = {
    return model.publishedVersionsByService.map {
      // The inner maps are converted too, with each version boxed as an Integer key, so version 2
      // becomes Integer.valueOf(2).
      case (name, versions) => name -> versions.map { case (version, service) => Integer.valueOf(version) -> service }.asJava
    }.asJava
  }

  override def getWsdlFile(wsdlFileName: String): ModelImportedWebService = {
    return model.consumedWebServices.get(wsdlFileName).orNull
  }

  override def getDomainToXMLMapping(xmlMappingName: String): ModelExportMapping = {
    // Gives the same lookup as getExportMapping.
    return model.exportMappings.get(xmlMappingName).orNull
  }

  override def getExportMapping(xmlMappingName: String): ModelExportMapping = {
    return model.exportMappings.get(xmlMappingName).orNull
  }

  override def getAppServiceAction(appServiceActionName: String): ModelAppServiceAction = {
    return model.appServiceActions.get(appServiceActionName).orNull
  }

}
