#!/usr/bin/env python3
"""Writes the README's list of first-commit files that are not in the build, from the pom's excludes.

The pom is the one list; run this after changing it: python3 .ci/excluded.py
"""
import glob
import re

MAIN = 'main-version file that no job of this build runs through yet (issue 10 brings it in or says why it stays out)'
OLD = 'other version that nothing in the main version calls; join material, else issue 10'
REASONS = [
    # part R1: its rules go below this line
    # (end of part R1)
    # part R2: its rules go below this line
    (r'^036_.*/(requesthandlers/BasicRestDocRequestHandler|rest/basic/RestApiDocRepresentation)\.scala',
     'can\'t be made to compile (BasicRestDocRequestHandler is a request handler; nothing registers it): it writes the page through 036 rest.basic.RestApiDocRepresentation, which extends the built 030 documentation.ApiDocRepresentation and must override its getResources: Map[String, model.integration.ModelPublishedRestServiceBase] (the 010 getter trait) from integration.model.restServicesByPath, which holds the 062 ModelPublishedRestService (the type table ModelClassMap maps Rest$PublishedRestService to it), no such base, so the published services can\'t be given in that type; it also declares the 070 model.rest.ModelPublishedRestServiceBase (built, which the 062 service does not extend either) as the value type, calls ApiDocRepresentation with (integration, writer) (built: (writer)) and reads IntegrationConstants.RestHandler, which 041 lacks'),
    (r'^036_.*/requesthandlers/BasicAuthenticator\.scala',
     'other version of the built 029 authentication.BasicAuthenticator and the guest step of the built 026 Authenticator; nothing calls it, and it needs more than small mends: http.constants (HEADER_AUTHORIZATION) and InternalIntegration.isAnonymousOdataService are defined nowhere, IntegrationConstants has no RestHandler or OdataHandler, it calls RichString.splitTakeLast2 with a String (the built 038 one takes a Char and gives (String, Option[String])), the host ModelProjectSecurity has securityLevel, not getSecurityLevel'),
    (r'^036_',
     'other version: the basic REST query path before 040 rest/publish, nothing built calls it; it needs more than small mends: it instantiates RestException(code, message) and reads its httpStatusCode/errorMessage (the built 029 RestException is a trait without them), reads the getter model (ModelPublishedRestResource.getDataEntity, model.webservices.ModelSystemIdDataAttribute, ICore.isSubClassOf of the older host), builds rest.query.DataQuery with resource, selection and xpath (not built; the built 007 rest.DataQuery has other fields), needs InternalIntegration.dataStorage and dataStorageConverters (absent), and the JsonGeneratorWrapper(Util), contentgenerators and U2028U2029CharacterEscapes of the older 008/010 code, which stay out or are defined nowhere'),
    (r'^026_.*/authentication/GuestAuthenticator\.scala',
     'other version of the guest step of the built 026 Authenticator (its guest()); nothing calls it, and it needs a project member defined nowhere, InternalIntegration.isAnonymousOdataService, besides small mends (IntegrationConstants.OdataHandler: 041 has ODataHandler; ModelProjectSecurity.getSecurityLevel: the host has securityLevel; getNumberConcurrentSessions() with parentheses, the host member has none)'),
    (r'^010_.*/model/webservices/ModelImportedServiceImpl\.scala',
     'other version of the consumed service model (062 ModelImportedWebService is built); nothing calls it, and it can\'t be mended small: it extends the host ModelDocument as a class (the host one is a trait) and mixes in model.webservices.ModelImportedService as a trait, but the built 006 ModelImportedService is a class (ModelElementImpl with ModelDocument) that already holds public vars description and wsdlUrl, which this class declares again as protected vars'),
    (r'^010_.*/rest/odata/(MetadataRepresentation|ServiceFeedRepresentation)\.scala',
     'other version (OData 1); nothing calls it: it needs 036 rest.RestUtil, which stays out, and with it in, it passes the 010 getter-model ModelPublishedOdataService where RestUtil takes the 070 model.rest.ModelPublishedRestServiceBase (type mismatch); MetadataRepresentation also reads IMetaObject.getModuleName, which the host stand-in does not have'),
    (r'^035_.*/xmlexporter/XMLExporter\.scala',
     'other version of the built 040 exporter.xml.XmlExporter; nothing built calls it (its callers, the 007 Java messageparts MappingRequestPart and AdvancedMessageXMLSubpart, stay out; 035 ExportXMLAction exports through the built XmlExporter): it calls parseValueToString(mapping, value, roundingMode), defined nowhere, InternalIntegration.getRoundingMode, XmlValidator.doValidate, mappings.ModelMappingMicroflowParameter and ModelValueMappingElement.getExpectedContentTypes, none of which the build has, and the older host core.component.ICore'),
    (r'^027_.*/webservices/call/HttpClientDispatcher\.scala',
     'other version of the HTTP dispatch of the built web service call; only 027 WebserviceCaller (out) calls it, and it needs more than small mends: it sends through httpClient.execute(request) and reads the answer\'s content, statusCode and reasonPhrase, but the host HttpClientBuilder.build gives an HttpExecutor without execute (the host sends through HttpExecutor.request(client, request)(handler)); it calls build(host, timeout) (host: build(timeoutSeconds, sslContext)) and WebserviceResponse(stream, client =), a companion that the built 027 WebserviceResponse (a class over one Option[Either[InputStream, SAXSource]]) does not have'),
    (r'^027_.*/webservices/call/WebserviceCaller\.scala',
     'other version of the built web service call (025/029/032/079); only the older Java WebserviceModule code (out) calls its name, and it needs more than small mends: MessageRequestPart.sendOnlyBody, String.toBase64String, InputStream.mkStringWithStream and HttpConfiguration.useHttpClientForWSCalls are defined nowhere, it builds new HttpClientBuilder(http, logger) (host: new HttpClientBuilder(configuration)), uses the Try that the built PrivilegedUtil.withPrivileged gives as the SOAP envelope, creates 027 HttpClientDispatcher (out) and calls WebserviceResponse as a companion the built class does not have'),
    (r'^027_.*/http/ClientClosingHttpResponseWrapper\.scala',
     'other version, nothing calls it: it wraps http.ClientClosingHttpResponse and implements integration.IHttpResponse with integration.HttpHeader, all three defined nowhere (what they hold can\'t be told from this code)'),
    (r'^010_.*/rest/odata/ODataDataQuery\.scala',
     'other version (OData 1); nothing calls it, and it needs more than small mends: it extends the built 007 rest.DataQuery with (resource, parameters) and overrides a val resource, but the built DataQuery takes (entity: IMetaObject, limit: Int, parameters) and has no resource; the entity and the limit would have to be looked up from the 010 getter-model ModelPublishedRestResource'),
    (r'^026_.*/service/(CorsHeaders|rest/OperationsGroup)\.scala',
     'other version of the built 040 rest.publish.CorsHeaders; nothing calls OperationsGroup, and only it calls CorsHeaders, which needs more than small mends: it takes the older host core.conf.Configuration, which the stand-in does not have (the built code reads basis.conf.Configuration), and service.rest.RequestType, defined nowhere, and every model member it reads has another form in the built 062 model (getCorsConfiguration: corsConfiguration is an Option; getOperations, getHttpMethod, getAllowAuthentication; getAllowedOrigins and getMaxAge are Option[String])'),
    (r'^027_.*/requesthandlers/ODataDocRequestHandler\.scala',
     'can\'t be made to compile (request handler; nothing registers it, the built 040 odata.publish.ODataDocProcessors serves odata-doc/): it writes the page through 005 rest.odata.representation.ODataApiDocRepresentation, which must override getResources: Map[String, model.integration.ModelPublishedRestServiceBase] of the built 030 documentation.ApiDocRepresentation from InternalIntegration.getOdataServicesByServicePath, defined nowhere; the published OData services of this program are the 062 ModelPublishedODataService (the type table ModelClassMap maps Rest$PublishedODataService to it, and IntegrationModel.oDataServicesByPath holds them), which is no 010 ModelPublishedRestServiceBase, so no such member can give them in that type; 005 also reads IntegrationConstants.OdataHandler (041: ODataHandler)'),
    # (end of part R2)
    # part R3: its rules go below this line
    # (end of part R3)
    # part A: its rules go below this line
    (r'^004_.*/com/dravivo/CallWebserviceMicroflowAction\.scala',
     'can\'t be made to compile (microflow action, nothing calls it but the two root action factories): it builds its SOAP request and reads the answer through OperationDescriptor, WebserviceRequest, XmlElements and XmlToDravivoObjectConverter, defined nowhere (what they write and parse can\'t be told from this code), and needs integration.internal.IntegrationImpl (006, out), MicroflowEngineModule, LocalComponent.microflowEngine and a generic MicroflowAction[AnyRef], where the built 004 XmlImportAction extends the host\'s MicroflowAction without a type parameter'),
    (r'^00[14]_.*/com/dravivo/(IntegrationMicroflowActionFactory|ServiceActionFactory)\.scala',
     'can\'t be made to compile (action factory, nothing calls it): it creates CallWebserviceMicroflowAction and XmlExportAction, which can\'t be compiled, and reads model.microflows.ModelAppServiceCallAction and ModelCallWebServiceAction, defined nowhere (the built model has ModelWebServiceCallAction without getImportedService/getNewResultHandling); 001 also creates CallWebServiceMicroflowAction, ImportXmlMicroflowAction and ExportXmlMicroflowAction, defined nowhere'),
    (r'^004_.*/com/dravivo/XmlExportAction\.scala',
     'can\'t be made to compile (microflow action, called only by the root action factories, which stay out): it serializes through XmlExportSerializer, defined nowhere; the one class of that shape, 004 ModelXmlExporter, reads the older export mapping model (exportmappings.ModelChoiceMappingElement, IModelMappingElementContainerElement, ModelMicroflowCall of 006, classes that extend the host ModelElement, a trait in the host), which the built mappings model does not have'),
    (r'^004_.*/com/dravivo/ImportMappingIndex\.java|^004_.*/integration/xmlimporter/XMLStreamingHandler\.java',
     'other version of the built 029 importer that nothing built calls (the same class name as the 002 copy, also out): it needs ObjectMapping, ObjectMappingDefinition and ValueMappingDefinition (and ObjectBuilder, ObjectNode), defined nowhere, and the older import mapping model (ModelImportMapping.getElements, importmappings.ModelObjectMappingElement, ModelMicroflowCall of 006, classes that extend the host ModelElement, a trait in the host)'),
    (r'^002_.*/com/dravivo/ImportMappingIndex\.java',
     'other version that nothing built calls: it indexes MappingElement, defined nowhere (the 004 copy of the same name too)'),
    (r'^002_.*/integration/xmlimporter/XMLStreamingHandler\.java',
     'other version of the built 029 importer that nothing built calls: it needs MappingElement, ObjectBuilder, ObjectMapping, ObjectNode and ValueMapping, defined nowhere, 002 ImportMappingIndex, which stays out, and the host systemwideinterfaces.DravivoException, which the stand-in does not have'),
    (r'^004_.*/com/dravivo/AbstractWebserviceHandler\.java',
     'other version of the built 011 WebserviceHandler that nothing built calls (its subclasses stay out): it reads the application root URL from the host singleton (core.impl.MxRuntimeImpl.getInstance().getConfiguration()); the stand-in\'s MxRuntimeImpl only gives loggers, it has no runtime and no settings'),
    (r'^004_.*/com/dravivo/PublishedServiceHandler\.java',
     'other version of the built 030 WebserviceDocHandler that nothing calls: it needs WebServicesModule (getEndpointUrl), defined nowhere, and extends 004 AbstractWebserviceHandler, which stays out (the 002 WebServiceHandler, the same page over the built module, is built)'),
    (r'^00[24]_.*/com/dravivo/(WebServiceAuthenticator|WebserviceAuthenticator)\.java',
     'other version of the built 023 WebServiceCallHeaderProcessor (002 SoapRequestHandler is mended to call that one), so nothing calls it: it imports the custom header through 004 XmlObjectImporter, which stays out; 004 also calls LocalComponent.sessionManager and createSystemContext, which the host does not have'),
    (r'^004_.*/com/dravivo/XmlObjectImporter\.java',
     'other version of the built 029 importer that nothing built calls: it needs the older import model (importmappings.ModelImportMappingSchemaRef, ModelImportMappingXmlSchemaRef, xmlschemas.ModelXmlSchemaContents of 006, classes that extend the host ModelElement, a trait in the host) and the older xmlimporter.XMLStreamingHandler, which stays out'),
    (r'^004_.*/com/dravivo/XmlObjectHandler\.java',
     'other version of the built 029 importer that nothing built calls: it needs ObjectStore, ObjectMappingDefinition and XmlElementFrame, defined nowhere, and host types the stand-in does not have (systemwideinterfaces.DravivoException, core.objectmanagement.DravivoObject, microflow.CustomReturnType and Error_Rollbacked)'),
    (r'^004_.*/com/dravivo/XmlValueConverter\.java',
     'other version that nothing built calls: it parses dates with the host DataType.parseDate, which the host stand-in does not have (as the 003 RawDataHandler)'),
    (r'^002_.*/com/dravivo/ImportMappingContext\.scala|^004_.*/com/dravivo/ExecutionVariables\.scala',
     'other version that nothing calls: it converts parameter values with ImportValueConverter (002) or ValueConverter (004), defined nowhere; 002 also needs JavaConversions'),
    (r'^002_.*/com/dravivo/ObjectCommitBuffer\.scala|^004_.*/com/dravivo/ObjectCacheCommitter\.scala',
     'other version that nothing calls: it keeps its objects in LocalComponent.mxObjectCache, which the host does not have, and needs JavaConversions'),
    (r'^002_.*/com/dravivo/XmlExporter\.java',
     'other version of the built 040 exporter.xml.XmlExporter that nothing calls: it reads ModelExportMapping.getElements and ModelObjectMappingElement.getCustomHandlerCall, which the built model does not have, and ICore members the host core.ICore lacks (getMetaObject, isSubClassOf, retrieveByPath)'),
    (r'^004_.*/com/dravivo/ModelXmlExporter\.java',
     'other version that nothing built calls: it reads the older export mapping model (exportmappings.ModelMappingElement, ModelChoiceMappingElement, IModelMappingElementContainerElement, ModelMicroflowCall of 006, classes that extend the host ModelElement, a trait in the host)'),
    (r'^004_.*/com/dravivo/(Abstract|Abstract.*|Attributed|Composite|DomainObject|Encoded|Expression|Formatted|Variable)?MessagePart\.java',
     'other version of the call message parts that nothing built calls: MessagePart.prepare takes RequestContext, defined nowhere (the call action passes itself: CallWebserviceMicroflowAction, which can\'t be compiled); DomainObject/VariableMessagePart also need 004 ModelXmlExporter'),
    (r'^004_.*/com/dravivo/WebserviceCaller\.java',
     'other version of the built web service call (025/029/032/079) that nothing built calls: it needs ImportedWebService, WebServicePort and WebServiceRequestInfo, defined nowhere, and the older host core.conf.Configuration, core.impl.MxRuntimeImpl and util.classloading'),
    (r'^004_.*/com/dravivo/SoapResponseWriter\.java',
     'other version of the built 021 ResultWriter that nothing calls: it writes through SoapXmlWriter, defined nowhere, and reads the host class core.objectmanagement.member.DravivoString, which the stand-in does not have'),
    (r'^004_.*/com/dravivo/(ServiceRequestMonitor|ServiceResponseTask)\.java|^004_.*/com/dravivo/(MonitoredAction|ServiceRunner)\.scala',
     'other version of the built 029 WebServiceActionMonitor that nothing calls: it needs WebServiceContext (ServiceRequestMonitor, ServiceResponseTask), ServiceOptions and ServiceRunnerImpl (ServiceRunner), ExecutionTypeProvider and systemwideinterfaces.core.IMonitoredAction (MonitoredAction; the host has basis.actionmanagement.IMonitoredAction, with other members), defined nowhere'),
    (r'^002_.*/com/dravivo/WebserviceFacade\.scala',
     'other version that nothing calls: it only forwards to WebserviceExecutor.callWebservice, defined nowhere (what it calls can\'t be told from this code)'),
    # (end of part A)
    # part B: its rules go below this line
    (r'^(003|005|008|011)_.*/webservices/call/WebserviceCaller\.java',
     'other version of the SOAP call (a static call over Metro Dispatch); nothing calls it (the built 040 WebServiceCallAction sends through WebserviceHttpPost). It needs the host core.conf.Configuration and util.classloading.Runner (003 also core.impl.MxRuntimeImpl), which the host stand-in does not have, reads the built RequestInfo, ImportedWebserviceDefinition and ImportedService through members they do not have (importedWebserviceDefinition/getImportedWebserviceDefinition, serviceName, getService, getPortName, getCustomSSLSocketFactory) and WebserviceConstants.xmlSchema/xmlSchemaInstance, and builds the built WebserviceResponse with constructors it does not have ((InputStream, HttpClient) and (SAXSource); the built one takes Option[Either[InputStream, SAXSource]])'),
    (r'^(003|011|013)_.*/webservices/call/WebserviceValidationErrorHandler\.java',
     'other version: the JAX-WS schema validation handler of the Metro dispatch (WebserviceCaller, 027 MetroDispatcher), which stays out; nothing else calls it. It takes its logger from the host singleton MxRuntimeImpl.getInstance() (core.impl in 003 and 011, basis.impl in 013), which the host stand-in does not have: its runtime is no singleton'),
    (r'^003_.*/xmlexporter/XMLExporter\.java',
     'other version of the XML export (the built 029 exporter.xml.XmlExporter does it); only the 003 Java messageparts call its form (integration, core, context, factory), and they stay out (the 007 messageparts and 035 ExportXMLAction call the three-argument form of the 035 Scala copy). It needs the host core.component.ICore, XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE, the getter model (ModelExportMapping.getElements, ModelObjectMappingElement.getCustomHandlerCall) and XmlUtil.getQName(String); the built 029 XmlUtil has only getQName(ModelQName, namespace)'),
    (r'^(003|024)_.*/xmlimporter/handlers/ObjectHandler\.java',
     'other version of the object handling of the XML import (the built 029 importer does it); only the older XMLStreamingHandler calls it. It needs host members the stand-in does not have (core.component.ICore, core.objectmanagement.DravivoObject.setChangedDate and SecurityRuntimeException, microflow.CustomReturnType and Error_Rollbacked, IDravivoObject.hasChangedDateAttribute, a three-argument UserException, core.util.DataType as a data type class) and calls the built handlers in other forms: 003 makes ObjectImportInfo(LocalComponent, ...), the built 013 one takes InternalIntegration; 024 makes ObjectStorer(InternalIntegration, ...), the built 003 one takes LocalComponent'),
    (r'^(012|024)_.*/xmlimporter/mapping/XMLMappingCollection\.java',
     'other version of the mapping index of the XML import; only the older XMLStreamingHandler and ObjectHandler (out) call it. It reads the getter model the built 062 model does not have (ModelImportMapping.getWsdlFile, getUseSubtransactionsForMicroflows, getBaseTypeTable, getElements, ModelObjectMappingElement.getCustomHandlerCall) and compares the built mappings.ModelObjectHandlingEnum and mappings.ModelElementType with enums of other packages (importmappings.ModelObjectHandlingEnum, integration.ModelElementType)'),
    (r'^(003|011|024)_.*/xmlimporter/XMLStreamingHandler\.java',
     'other version: the SAX handler of the older XML import (the built 029 importer.xml.XmlStreamingHandler does it); only the older XmlImporter calls it. It needs ObjectHandler and XMLMappingCollection, which stay out, and ModelImportMapping.getElements, which the built model does not have (003 also core.component.LocalComponent; 024 also calls clone() on the built 011 PathBuilder, which does not override the protected Object.clone)'),
    (r'^(003|008|024)_.*/xmlimporter/XmlImporter\.java',
     'other version of the XML import (the built 029 importer.xml.XmlImporter does it); nothing built calls it. It drives the older XMLStreamingHandler, which stays out; besides, 003 reads ModelXmlSchema.getSchemaContentss and ModelImportMapping.getValidateAgainstSchema, which the built model does not have, 008 and 024 hold the schema entries of the built XsdUtil (ModelXmlSchemaEntry) as ModelXmlSchemaContents, 024 takes its logger from the host singleton core.impl.MxRuntimeImpl, which the stand-in does not have, and 003 and 008 use a CustomErrorHandler defined nowhere'),
    (r'^009_.*/http/(HttpRequest|LoggableHttpClient)\.scala',
     'other version of the HTTP client (the host HttpExecutor is used); nothing calls them. LoggableHttpClient calls InputStream.log(ILogNode, String), defined nowhere (the built util.InputStreamUtil.RichInputStream has no log), and HttpRequest mixes LoggableHttpClient in'),
    (r'^011_.*/webservices/call/messageparts/IMessageRequestPart\.java',
     'other version of the request part (the built 029 messageparts.MessageRequestPart is used); nothing calls it. Its evaluate takes actions.microflow.CallWebServiceAction, which is built from no file (035 CallWebServiceAction stays out)'),
    # (end of part B)
    # part C: its rules go below this line
    (r'^027_.*/actions/microflow/IntegrationMicroflowActionFactory\.scala',
     'other version of the built 040 IntegrationMicroflowActions (action factory; nothing registers it); it cannot be made to compile: it implements the older host API modules.microflowengine.actions.MicroflowActionFactory.createMicroflowAction(LocalComponent, ModelMicroflowAction) and returns the built RestCallAction, WebServiceCallAction, ImportAction and ExportAction as modules.microflowengine.actions.MicroflowAction, but they are com.dravivo.microflows.MicroflowAction; it builds WebServiceCallAction with (integration, action, ModelWsdlDescription, ExpressionParser), the built constructor takes (integration, action, ConsumedWebserviceModule), and HttpClientBuilder with (InternalHttp, ILogNode), the host one takes an HttpConfiguration; model.microflows.ModelAppServiceCallAction and the host SubMicroflowAction are defined nowhere'),
    (r'^027_.*/requesthandlers/ODataDocRequestHandler\.scala',
     'other version of the built odata-doc/ (040 odata.publish.ODataDocProcessors; request handler, nothing registers it); it cannot be made to compile: it writes the page through rest.odata.representation.ODataApiDocRepresentation (005, not built), which lists InternalIntegration.getOdataServicesByServicePath as a Map of the getter-model model.integration.ModelPublishedRestServiceBase: the built InternalIntegration has no such member, its model.oDataServicesByPath holds the 062 ModelPublishedODataService, which is no ModelPublishedRestServiceBase, and IntegrationConstants has no OdataHandler'),
    (r'^036_.*/(requesthandlers/BasicRestDocRequestHandler|rest/basic/RestApiDocRepresentation)\.scala',
     'other version of the built rest-doc/ (BasicRestDocRequestHandler: request handler, nothing registers it); it cannot be made to compile: the page is written by 036 rest.basic.RestApiDocRepresentation, which returns integration.model.restServicesByPath (the 062 ModelPublishedRestService) as a Map of ModelPublishedRestServiceBase: the 070 model.rest one cannot compile (it extends the host ModelDocument as a class; the host one is a trait), and the base type its 030 ApiDocRepresentation lists (010 model.integration) is a getter-model trait that the 062 model does not extend (type mismatch); it also needs IntegrationConstants.RestHandler, which 041 lacks (REST handler names come from each service path, 064 HandlerName)'),
    (r'^037_.*/service/rest/RestUriParser\.scala',
     'other version, nothing calls it: it reads IntegrationModel.restOperationsByPath, which the built 059 IntegrationModel does not have (its restOperations are the consumed interactive REST operations)'),
    (r'^070_',
     'other version of the getter-style published REST service base, nothing built calls it (the 062 ModelPublishedRestService replaced it); it cannot compile: it extends the host ModelDocument as a class with a (UUID, ModelElement) constructor, the host ModelDocument is a trait that the built 062 model mixes in; also JavaConversions'),
    (r'^036_.*/requesthandlers/BasicAuthenticator\.scala',
     'other version of the built 029 authentication.BasicAuthenticator and the guest step of the built 026 Authenticator; nothing calls it, and it needs more than small mends: http.constants.HttpConstants, InternalIntegration.isAnonymousOdataService and RichString.splitTakeLast2 are defined nowhere, IntegrationConstants has no RestHandler or OdataHandler, the host ModelProjectSecurity has securityLevel, not getSecurityLevel'),
    (r'^036_',
     'other version: the basic REST query path before 040 rest/publish, nothing built calls it; it needs more than small mends: it throws new RestException(code, message), the built 029 RestException is a trait; it reads the getter model (ModelPublishedRestResource.getDataEntity, model.webservices.ModelSystemIdDataAttribute, the 070 ModelPublishedRestServiceBase, which cannot compile), rest.query.DataQuery with resource, selection and xpath (not built; the built rest.DataQuery has other fields), InternalIntegration.dataStorage and dataStorageConverters (absent), and contentgenerators.JsonGeneratorWrapper and rest.U2028U2029CharacterEscapes of the older 010 code, which stays out'),
    (r'^026_.*/authentication/GuestAuthenticator\.scala',
     'other version of the guest step of the built 026 Authenticator (its guest()); nothing calls it, and it needs members the built classes do not have: InternalIntegration.isAnonymousOdataService (defined nowhere), IntegrationConstants.OdataHandler (041: ODataHandler), ModelProjectSecurity.getSecurityLevel (host: securityLevel)'),
    (r'^026_.*/(service/(DocProcessors|ApiDocProcessors)|rest/odata/ODataDocProcessors)\.scala',
     'other version of the built 040 rest.publish.DocProcessors and ApiDocProcessors and odata.publish.ODataDocProcessors; nothing calls them: DocProcessors builds service.ValueResponse(InputStream, ContentType, HttpHeaders), the built 025 service.ValueResponse takes (Option[PrimitiveValue], HttpHeaders, Int) (that three-argument form is the 040 rest.publish one, of the other ResponseType); the two pages extend it and read IntegrationModel.odataServicesByPath (built: oDataServicesByPath) and IntegrationConstants.OdataHandler'),
    (r'^026_.*/service/(CorsHeaders|rest/OperationsGroup)\.scala',
     'other version of the built 040 rest.publish.CorsHeaders (OperationsGroup only holds one); nothing calls them, and CorsHeaders needs more than small mends: core.conf.Configuration and service.rest.RequestType are defined nowhere, every model member it reads has another form in the built 062 model (getCorsConfiguration: corsConfiguration is an Option; getOperations, getHttpMethod, getAllowAuthentication; getAllowedOrigins and getMaxAge are Option[String]), and the host Configuration.getConstantValue gives AnyRef where it splits a String'),
    (r'^026_.*/service/rest/microflowarguments/|^07[67]_',
     'other version of the built 040 rest.publish.microflowarguments, nothing calls it: it is written around OperationMicroflowContext, PathArgument and service.rest.{ParseArgumentValue, BodyParseException, FormParseException, RestOperationParameter}, defined nowhere (040 has its own forms in rest.publish), and the 026 RestMicroflowArguments needs traverseValues on a Map, which the built 038 IteratorUtil lacks'),
    (r'^027_.*/service/rest/RequestTypeWithContext\.scala',
     'other version, nothing calls it: it extends service.rest.RequestType, defined nowhere; the built RequestType (040 rest.publish) is a case class, which a case class cannot extend'),
    (r'^027_.*/service/rest/RestModule\.scala',
     'other version of the built 040 REST handling (RestRequestHandler); nothing calls it: it needs service.rest.{RestOperationProcessors, RestServiceProcessors, RestResult, RequestType}, defined nowhere (040 rest.publish has them in other forms, built from a HandlerName), and IntegrationConstants.RestHandler, which 041 lacks'),
    (r'^027_.*/service/rest/RestMicroflowArguments\.scala',
     'other version of the built 040 rest.publish.microflowarguments.RestMicroflowArguments; nothing calls it: it needs IteratorUtil.RichMap with traverseValues (the built 038 IteratorUtil has neither) and service.rest.ArgumentParseException, defined nowhere in that package'),
    (r'^027_.*/rest/odata/(ODataMetadataQuery|ODataModule)\.scala',
     'other version: the OData publishing before 040 odata/publish, nothing built calls it: it needs rest.query.{RestQuery, DataQuery}, the older representations and uriparser.ODataUriParser, rest.ODataUtil, datastorage.exception and InternalIntegration.dataStorage and dataStorageConverters, none built; ODataMetadataQuery extends the 029 RestQuery without its abstract handle, and that RestQuery builds it with 3 arguments'),
    (r'^027_.*/webservices/call/(HttpClientDispatcher|MetroDispatcher|WebserviceCaller|WebserviceValidationErrorHandler)\.scala|^027_.*/http/ClientClosingHttpResponseWrapper\.scala',
     'other version of the built web service call (025/029/032/079), nothing built calls it: it calls WebserviceResponse(stream, saxSource =, client =), but the built 027 WebserviceResponse is a class taking one Option[Either[InputStream, SAXSource]] with no such companion; HttpClientBuilder.build(host, timeout) and new HttpClientBuilder(http, logger) (the host: build(timeout, sslContext), new HttpClientBuilder(configuration)); MessageRequestPart.sendOnlyBody and HttpConfiguration.useHttpClientForWSCalls (absent); the host singleton basis.impl.MxRuntimeImpl and http.ClientClosingHttpResponse and integration.{IHttpResponse, HttpHeader}, defined nowhere'),
    (r'^039_.*/http/HttpHeaders\.scala',
     'other version, nothing calls it (the built code uses the host com.dravivo.http.HttpHeaders): it reads the getter model (ModelHttpConfiguration.getHeaderEntries, getUseAuthentication, getHttpAuthenticationUserName, getAuthenticationPassword) and util.MicroflowExpression(expression, parser), which the built 062 model and the util MicroflowExpression (component, microflow, expression) replaced'),
    (r'^039_.*/util/StringTemplate\.scala',
     'other version of 060 microflow.StringTemplate (built), nothing calls it: it calls the host MicroflowUtil.translateMicroflowExpressionListToEvaluatedValueArray with (microflow, expressions), the host takes (context, variables, expressions)'),
    (r'^074_', 'other version, nothing calls it: needs scala.util.parsing.json (JSONObject, JSONFormat), which Scala 2.13 and the build\'s libraries do not have'),
    # (end of part C)
    # part D: its rules go below this line
    (r'^035_.*/actions/microflow/CallWebServiceAction\.scala',
     'other version of the built 040 WebServiceCallAction; cannot be made to compile: it sends through InternalIntegration.callWebservice(configuration, location, soapAction, RequestInfo), defined nowhere in the build (its one implementation was the Java WebserviceModule of 003/010-012, which stays out), reads SoapRequestInfo.location, authenticationUsernameExpression, authenticationPasswordExpression, customHttpHeaders and getServiceName and ModelWebServiceCallAction.getSendNullValueChoice, which the built 027 SoapRequestInfo and 062 ModelWebServiceCallAction (no HTTP configuration) do not have, and builds a 13-argument RequestInfo where the built 027 case class takes 11 others (Option[ImportedService], HttpHeaders); nothing registers it'),
    (r'^035_.*/xmlexporter/XMLExporter\.scala',
     'other version of the built 040 exporter.xml.XmlExporter; nothing calls it (035 ExportXMLAction exports through the built XmlExporter): it calls parseValueToString(mapping, value, roundingMode), defined nowhere, InternalIntegration.getRoundingMode, XmlValidator.doValidate, mappings.ModelMappingMicroflowParameter and ModelValueMappingElement.getExpectedContentTypes, none of which the build has, and the older host core.component.ICore'),
    (r'^034_.*/model/odata/QueryOperation\.scala',
     'clashes with the built 062 model.odata Expression.scala, whose object ExpandList (the builder of the built Expand) then has this case class ExpandList as a companion in another file (compile error); nothing calls it'),
    (r'^031_.*/model/odata/(Day|EndsWith|Hour|Length|Minute|Month|Second|StartsWith|Year)\.scala',
     'clashes with the built 062 model.odata operations of the same names (UnaryOperations and BinaryOperations): with these case classes in the package, the built 041 ODataQueryParser and ODataUriUnparser references become ambiguous (compile errors); nothing calls them'),
    (r'^030_.*/rest/query/(DataQuery|CountQuery|RowQuery)\.scala|^030_.*/rest/odata/ODataServiceQuery\.scala|^010_.*/rest/odata/ODataDataQuery\.scala',
     'other version: the OData 1 queries; they extend rest.query.RestQuery(service: ModelPublishedRestServiceBase), but its one copy (029) takes the 062 ModelPublishedODataService and stays out (ODataDataQuery also calls a DataQuery constructor of another shape); nothing calls them'),
    (r'^(005|030)_.*/ODataApiDocRepresentation\.scala',
     'other version of the OData part of the built 040 ApiDocProcessors; nothing calls it: it reads InternalIntegration.getOdataServicesByServicePath, defined nowhere (the built IntegrationModel.oDataServicesByPath holds the 062 ModelPublishedODataService, not model.integration.ModelPublishedRestServiceBase), and IntegrationConstants.OdataHandler (built: ODataHandler)'),
    (r'^(008_.*/rest|010_.*/contentgenerators)/JsonGeneratorWrapper\.scala',
     'other version of a JSON writer that nothing calls: it needs rest.U2028U2029CharacterEscapes, defined nowhere'),
    (r'^(007_.*/rest|010_.*/contentgenerators)/JsonGeneratorWrapperUtil\.scala',
     'other version; nothing calls it: it needs JsonGeneratorWrapper (out, see above), instantiates RestException(Int, String) where the built rest.RestException is a trait, and (010) InputStream.getBase64String, defined nowhere'),
    (r'^011_.*/rest/JsonRepresentation\.scala',
     'other version of the REST JSON output; nothing calls it: it needs the older host core.component.LocalComponent and core.objectmanagement.member.DravivoCurrency, IDravivoObject.getPrimitives/getReferences/getReferenceSets, which the host stand-in does not have, the JsonGeneratorWrapper that stays out, U2028U2029CharacterEscapes (defined nowhere) and RestQuery.isUniqueResult, which the built 007 rest.RestQuery lacks'),
    (r'^007_.*/rest/odata/ODataUriParser\.scala',
     'other version of the built 040 odata.publish.uriparser.ODataUriParser; nothing calls it: it extends rest.RestUriParser (036, not in the build) with the OData 1.5 ODataModule and ODataMetadataQuery of 027 (out), instantiates RestException (a trait in the build) and reads StringUtil.richString and InternalIntegration.getRestServicesByServicePath, defined nowhere'),
    (r'^010_.*/rest/odata/(MetadataRepresentation|ServiceFeedRepresentation)\.scala',
     'other version (OData 1); nothing calls it: it needs rest.RestUtil (036, not in the build) and (MetadataRepresentation) the host IMetaObject.getModuleName, which the stand-in does not have'),
    (r'^010_.*/rest/odata/ODataAtomXmlRepresentation\.scala',
     'other version (OData 1 Atom); nothing calls it: it needs IntegrationConstants.RestLogNodeName, a 4-argument XMLStreamWriterWrapper (the built one takes 3), InternalIntegration.getNewDate/decimalFormat/currencyFormat and retrieveAccessiblePrimitives/Associations, defined nowhere, the older host member classes core.objectmanagement.member.Dravivo{Boolean,Currency,DateTime,Enum,Float,HashString,String} and IMetaObject.hasChangedDateAttr, and instantiates RestException (a trait in the build)'),
    (r'^010_.*/model/webservices/ModelImportedServiceImpl\.scala',
     'other version of the consumed service model (062 ModelImportedWebService is built); nothing calls it: it mixes in model.webservices.ModelImportedService as a trait, but the only one (006) is a class that extends the host ModelDocument as a class (the host one is a trait)'),
    (r'^029_.*/rest/odata/representation/(MetadataRepresentation|ServiceFeedRepresentation)\.scala',
     'other version (OData 2) of the built 040 metadata and service document producers; nothing calls it: it reads the stored documents and resources of the service (ModelPublishedODataService.getMetadata/getServiceFeed/getResources) and (MetadataRepresentation) model.webservices.ModelSystemIdDataAttribute, which the built 062 model does not have'),
    (r'^029_.*/rest/odata/representation/XmlRepresentation\.scala',
     'other version (OData 2) of the built 041 Atom serialization; nothing calls it but 029 AtomXmlRepresentation (out): it needs xml.StreamingXmlWriter, defined nowhere (the built 041 data.odata.serialization.xml.StreamingXmlWriter takes that package\'s IllegalCharPolicy, not the xml.IllegalCharPolicy of this API), and the 061 Xml builder no longer fits it (Xml.emptyElem is an XmlEmptyElement where an XmlStartElement is declared)'),
    (r'^029_.*/rest/odata/ODataModule\.scala',
     'other version (OData 2); nothing calls it: it holds only RestQueryServiceMonitoredAction, a monitored action over rest.query.RestQuery (029, out)'),
    (r'^029_.*/rest/odata/representation/AtomXmlRepresentation\.scala',
     'other version (OData 2) of the built 041 Atom serialization; nothing calls it but 029 DataQueryHandler (out): it needs rest.query.ODataQuery and the Representation and XmlRepresentation of 029, which stay out, and ModelPublishedRestResource.getPath, which the built 062 resource does not have'),
    (r'^029_.*/rest/odata/representation/Representation\.scala|^029_.*/rest/query/(DataQueryHandler|ODataQuery|RestQuery)\.scala|^029_.*/rest/ODataUtil\.scala',
     'other version: the OData 2 publishing before 040 odata/publish; nothing in the build calls it: it reads the getter model (ModelPublishedRestResource.getDataEntity/getPath/getPageSize/getUsePaging, ModelPublishedODataService.getPublishAssociations/getReplaceIllegalChars, model.webservices.ModelSystemIdDataAttribute), InternalIntegration.dataStorage/dataStorageConverters/getNewDate and the v2 AST and parsers (model.odata.ODataPath/ODataServicePath/ODataMetadataPath, rest.odata.uriparser.ODataUriParser/ODataUriUnparser), none of which the build has, and the 027 ODataMetadataQuery (out)'),
    (r'^033_.*/rest/odata/ODataAuthentication\.scala',
     'other version of the OData authentication; nothing calls it: it needs model.session.{ILogoutSession, AutoLogoutSession, NoLogoutSession, SystemSession} and service.rest.RestMicroflowDefinition, defined nowhere (the built one is rest.publish.RestMicroflowDefinition), ModelPublishedODataService.getAuthenticationTypes/getAllowedUserRoles (the 062 model has allowedRoles), and Authorized and AuthenticationFailed in other shapes than the built 029/026 ones'),
    (r'^033_.*/rest/odata/ODataPathParser\.scala',
     'other version of the built 040 odata.publish.ODataPathParser; nothing calls it: it needs rest.odata.uriparser.ODataUriPackratParser and model.odata.ODataPath, defined nowhere (the built ones are odata.publish.uriparser.ODataUriPackratParser and the members of odata.publish.ODataPathParser)'),
    (r'^058_.*/JsonTokenizer\.scala',
     'other version of the JSON tokenizing of the built 029 importer; only 058 OrderParser (out) calls it: it builds TokenInfo(token, name: String, value), but the built 029 TokenInfo carries the full path (path: Path), which a tokenizer that knows only the current field name cannot give'),
    (r'^058_.*/OrderParser\.scala',
     'other version of the JSON import order (the built 029 JsonParser and AttributeFirstJsonParser do it); nothing calls it: it reads TokenInfo.name and json.JsonPath, but the built 029 TokenInfo carries path: Path and JsonPath is defined nowhere; also mutable.MutableList'),
    # (end of part D)
    # part E: its rules go below this line
    (r'^006_.*/internal/IntegrationImpl\.scala',
     'other version of the start (007 InternalIntegrationImpl is built), and it cannot be made to compile: it calls classes defined nowhere whose behaviour the code does not tell (internal.{MicroflowActionFactory, ActionFactoryRegistry, AdminAction(integration, module), WebServiceHandler, WebServiceDocumentationHandler, XmlImporter(integration, component, context).importXml}), builds the built trait WebserviceModule with new and calls its missing callWebservice, and its overrides do not match the built Integration trait (importXmlStream with 4 and 7 arguments where the trait has 5 and 8, getWsdlFiles/getWsdlFile over 006 ModelImportedService where the trait has ModelImportedWebService) and it lacks importJsonStream and getImportMapping(s) of the trait; it also needs the older host packages core.component, core.conf, core.event. Only the other-version 004 CallWebserviceMicroflowAction calls it'),
    (r'^006_.*/xmlimporter/XMLStreamingHandler\.java',
     'other version of the built 029 importer: it needs the root-package classes com.dravivo.{ImportHandler, ImportObject, MappingDefinition, MappingDefinitions, MemberMappingDefinition, ObjectMappingDefinition, XmlPath}, defined nowhere, the older host core.component.LocalComponent and systemwideinterfaces.DravivoException, and ModelImportMapping.getElements, which the built 062 import mapping does not have; nothing built calls it (its callers are the older 003/008/024 XmlImporter and 004 XmlObjectImporter)'),
    (r'^044_.*/internal/MyCore\.scala',
     'data prototype: it calls the host static facade com.dravivo.core.Core (getMetaObject(..).getId as a Short entity id, createDravivoIdentifier, getMetaPrimitive, createDataType), which the host stand-in does not have (the built code reaches the core through LocalComponent.core, and IMetaObject has no getId); nothing built calls it (its users 044 ODataFeed, 049 DravivoIdentifierMapping and 055 EntityIdentifierMap stay out)'),
    (r'^044_.*/odata/ODataFeed\.scala',
     'data prototype: it builds FeedDataTable, FeedDataTableSchema and FeedDataRow, defined nowhere, reads Model.ModelEntityType.attributeTypesByName, which the host does not have, calls PrimitiveValue.fromString in a curried form the built 034 one does not have, and needs MyCore (stays out); only 044 ReadOData calls it'),
    (r'^044_.*/reader/ReadOData\.scala',
     'data prototype: it returns the 044 ODataFeed, which stays out (FeedDataTable and its rows are defined nowhere), and nothing calls it; the built 046 FeedParser reads feeds'),
    (r'^045_.*/configuration/(Configuration|ConfigurationImpl)\.scala',
     'data prototype: extends (ConfigurationImpl through 045 Configuration) the host trait com.dravivo.configuration.Configuration and needs its ConfigParam, ConfigTypes, ConfigValue and http.configuration.MapUnrestrictedType, which the host stand-in does not have (the built code uses basis.conf.Configuration); nothing calls it'),
    (r'^045_.*/odata/ProjectODataServices\.scala',
     'data prototype of the built 046 IntegrationDataModelImpl: it reads InternalIntegrationData.store and .configuration and builds ConsumedODataService(model, configuration), which the built 046 classes do not have (the built ConsumedODataService takes the OData version, entities, ...), and needs collection.breakOut; nothing calls it'),
    (r'^049_.*/DravivoIdentifierMapping\.scala',
     'data prototype: it needs 044 MyCore, which stays out (the host static com.dravivo.core.Core is not in the stand-in); nothing calls it'),
    (r'^055_.*/EntityIdentifierMap\.scala',
     'data prototype: it needs 044 MyCore, which stays out (the host static com.dravivo.core.Core is not in the stand-in); only the prototype 050 FeedIdentifierTransformer calls it, with other arguments'),
    (r'^050_.*/FeedIdentifierTransformer\.scala',
     'data prototype: it calls EntityIdentifierMap.register(String, Long), which 055 does not have (it takes (Long, Long) or (Short, Long)), puts the IDravivoIdentifier of local() into the built EntryKeyProperty, which holds an Option[Long], and needs 055, which stays out; nothing calls it'),
    (r'^05[034]_.*/(LocalToRemoteIdentifierNameTransformer|AnonymousParameterTransformer|DravivoIdentifierTransformer)\.scala',
     'data prototype: a transformer over the older datastorage API (datastorage.handler.steps.Transformer, plans.QueryExpr, oqltree.queryplans.QueryPlan, oqltree.transformations.Transformations with In/AnyContext/ContextHas, transformAllExpressions, downWithContext), which the host stand-in does not have; the built 046 transformers do this work, and nothing calls it'),
    (r'^057_.*/AssociationToKeyAttribute\.scala',
     'data prototype: it extends integration.model.Transformer and uses util.ModelODataEntityUtil, defined nowhere, the older datastorage oqltree.transformations (In, AnyContext, downWithContext), missing from the host stand-in, and ODataEntity members the built 041 one does not have (getNavigationProperties, otherSide, keyName); nothing calls it'),
    (r'^052_.*/InMemoryLocalToRemoteMapping\.scala',
     'data prototype: it reads IMetaObject.getId (a Short entity id), which the host IMetaObject does not have; only 052 LocalToRemoteMappingFromEntityType calls it, which stays out'),
    (r'^052_.*/LocalToRemoteMappingFromEntityType\.scala',
     'data prototype: it builds transformer.EntityIdentifierMap(core, retrieve, key, store), defined nowhere (055 has another class in another package), reads ODataEntity.service and entity and key parts as pairs, which the built 041 ODataEntity does not have, and needs InMemoryLocalToRemoteMapping (stays out); nothing calls it'),
    (r'^051_.*/transformer/joins/OqlJoinsTransformer\.scala',
     'other version of the built 046 transformer/subquery: it calls SimplifyJoinToJoinPaths, defined nowhere (how joins become join paths is not told by the code), and NavigationExpressionContainer.exp, which the built 062 AST names step; nothing calls it'),
    # (end of part E)
    (r'^003_.*/(actions/microflow/ImportXMLAction|xmlimporter/handlers/ObjectStorer)\.scala',
     'other version of the built import action and object storing: it extends the gone host API modules.microflowengine.{Limitable, actions.MicroflowAction}, reads the getter model (ModelResultHandling.getBind, ModelImportMappingCall.getRange) and LocalComponent.mxObjectCache, and needs JavaConversions'),
    (r'^003_.*/xmlimporter/handlers/RawDataHandler\.java',
     'other version: calls the host DataType.parseDate and core.component.LocalComponent, which the host stand-in does not have'),
    (r'^(00[3578]|01[0-3]|019|02[0-4])_.*\.java$',
     'other version: the older Java web service and XML import/export code; it needs the older host packages (core.component, core.conf, core.impl, util.classloading) and calls the built Scala classes it shares with in other forms (the WebserviceResponse constructor, the call result types); where a class stands in several of these folders, no copy compiles'),
    (r'^(00[5789]|01[0-3])_.*/(rest|contentgenerators|model/integration|model/rest|model/webservices)/',
     'other version: the older REST/OData publishing and its getter model; it needs what the built code no longer has (model.webservices.ModelPublishedResource, a ModelDocument class: the host one is a trait, rest.RestUriParser, RestUtil, U2028U2029CharacterEscapes, a RestException class: the built one is a trait, documentation.ApiDocRepresentation, IntegrationConstants.RestLogNodeName)'),
    (r'^009_.*/http/',
     'other version of the host HTTP client (stubs/ http is built): DefaultHttpClient builds its client in another form than the host HttpClientBuilder gives (type mismatch), LoggableHttpClient calls InputStream.log, defined nowhere, and HttpRequest needs those two'),
    (r'^(00[37]|013)_.*/xmlimporter/',
     'other version of the built 029 importer: it needs systemwideinterfaces.DravivoException, core.util DataType and the 003 ObjectStorer and RawDataHandler, which stay out'),
    (r'^063_.*/model/DravivoValue\.scala', 'another copy is built: 034 model.DravivoValue'),
    (r'^031_.*/model/odata/\w+\.scala',
     'another form is built: the 062 model.odata operations (BinaryOperations and UnaryOperations EndsWith, StartsWith, Length, Year, ...); these case classes of the same names make the built 041 ODataQueryParser references ambiguous'),
    (r'^030_',
     'other version: the older getter model and REST/OData queries; it needs types gone from the build (model.integration.ModelPublishedRestServiceBase, ModelPublishedOdataService, ModelPublishedRestResource, model.integration.ModelDataMember, rest.query.RestQuery)'),
    (r'^036_',
     'other version: the basic REST before 040 rest/publish; it needs what the built code no longer has (http.constants, rest.query.RestQuery, the getter model getPath/getDataEntity, rest.U2028U2029CharacterEscapes, documentation.ApiDocRepresentation, a RestException class: the built one is a trait)'),
    (r'^04[45]_|^049_|^05[02-57]_',
     'other version: the data prototype (DESIGN §1); it needs host APIs the stand-in does not have (com.dravivo.configuration, core.Core, datastorage.handler, datastorage.oqltree.transformations, IMetaObject.getId) and classes defined nowhere (FeedDataTable, transformer.EntityIdentifierMap, the reader Properties/Entry/Count), and collection.breakOut'),
    (r'^067_', 'model leftover with no caller; needs model.xmlschemas.ModelMxSchema, defined nowhere (notes 8, §2)'),
    (r'^070_', 'other version of the getter-style published REST service: extends ModelDocument with @ModelProperty fields over java lists; the built 062 case-class model replaced it and nothing calls it (JavaConversions)'),
    (r'^074_.*/basic/RestServiceResponse\.scala', 'other version: needs scala.util.parsing.json, which Scala 2.13 no longer has'),
    (r'^026_.*/authentication/|^026_.*/rest/odata/ODataDocProcessors\.scala|^027_.*/requesthandlers/ODataDocRequestHandler\.scala',
     'other version: the REST authentication and odata-doc parts, which their own issues join or leave out'),
    (r'^026_.*/service/(CorsHeaders|DocProcessors|ApiDocProcessors|PathProcessors|rest/OperationsGroup|rest/microflowarguments/\w+)\.scala|^07[67]_|^027_.*/service/rest/(PathProcessors|RequestTypeWithContext|RestMicroflowArguments|RestModule)\.scala',
     'other version of the 040 rest/publish classes of the same names (built): it needs service.rest.{RequestType, OperationMicroflowContext, BodyParseException, ParseArgumentValue, PathArgument, RestOperationProcessors, RestResult} and the getter model (getCorsConfiguration), which only 040 rest.publish and the 062 model have under other names'),
    (r'^027_.*/(documentation/ApiDocCallHandler|requesthandlers/(ApiDocRequestHandler|WSDocumentationRequestHandler))\.scala|^037_',
     'other version of the built 040 documentation and REST handlers: it needs members gone from the built code (IntegrationModel.odataServicesByPath and restOperationsByPath, ContentType constants, PublicHTMLDocumentationBuilder.apiDocTemplate, WebserviceModule.handleWebserviceDocCall, a StringContentResponse class with a String content type, the older HttpResponseObjectResponse)'),
    (r'^027_.*/rest/odata/(ODataMetadataQuery|ODataModule)\.scala',
     'other version: the OData publishing before 040 odata/publish (needs rest.query.RestQuery/DataQuery, the old representations and ODataUriParser, datastorage.exception, InternalIntegration.dataStorage)'),
    (r'^027_.*/actions/microflow/IntegrationMicroflowActionFactory\.scala',
     'other version of the built 040 IntegrationMicroflowActions: it extends the gone host API modules.microflowengine.actions.{MicroflowAction, MicroflowActionFactory, SubMicroflowAction} and model.ModelAppServiceCallAction'),
    (r'^027_.*/webservices/call/(HttpClientDispatcher|MetroDispatcher|WebserviceCaller|WebserviceValidationErrorHandler)\.scala|^027_.*/http/ClientClosingHttpResponseWrapper\.scala',
     'other version of the built web service call (025/029/032/079): it needs WebserviceResponse, MessageRequestPart.sendOnlyBody, HttpConfiguration.useHttpClientForWSCalls, the host singleton basis.impl.MxRuntimeImpl and http.ClientClosingHttpResponse/IHttpResponse, none of which the built code or host has'),
    (r'^039_.*/http/HttpHeaders\.scala',
     'other version: reads the getter model (ModelHttpConfiguration.getHeaderEntries, getUseAuthentication, ...) and util.MicroflowExpression, which the built 062 model and 038 model.microflow replaced'),
    (r'^039_.*/util/StringTemplate\.scala',
     'other version of 060 microflow.StringTemplate (built): it calls the host MicroflowUtil.translateMicroflowExpressionListToEvaluatedValueArray with (microflow, expressions), the host takes (context, variables, expressions)'),
    (r'^034_.*/model/odata/QueryOperation\.scala',
     'another copy is built: the 062 model.odata Expression.scala defines ExpandList (the builder of the built Expand that 040, 041 and 046 use); this case class ExpandList clashes with it'),
    (r'^029_.*/rest/(ODataException|ODataUtil|odata/ODataModule|odata/representation/\w+|query/\w+)\.scala|^033_.*/rest/odata/(ODataAuthentication|ODataPathParser)\.scala',
     'other version: the OData publishing before 040 odata/publish; it reads the getter-style model (getDataEntity, getPath, getResources, getMetadata, ModelSystemIdDataAttribute), the service.* responses of 027 (ErrorResponse, ResourceNotFoundResponse) and rest.query.RestQuery, which the built 062 case-class model and 040 odata/publish replaced'),
    (r'^035_.*/(actions/microflow/(CallWebServiceAction|ExportXMLAction)|xmlexporter/XMLExporter)\.scala',
     'other version of the web service call and XML export (040 WebServiceCallAction, ExportAction and 029 exporter.xml.XmlExporter are built): it extends the gone host action modules.microflowengine.actions.MicroflowAction and reads members the built model and call code no longer have (webservices.call.RequestInfo, SoapRequestInfo.location, getMappingArgumentVariableName, XmlValidator.doValidate, ModelMappingMicroflowParameter)'),
    (r'^058_',
     'other version of the JSON import order (the built 029 JsonParser and AttributeFirstJsonParser do it): it reads TokenInfo.name and json.JsonPath, but the built 029 TokenInfo carries path: Path and JsonPath is defined nowhere; also mutable.MutableList'),
    (r'^038_.*/ModelDataEntityBaseUtil\.scala', 'no caller, and its types are defined nowhere: model.webservices.ModelDataEntityBase, ModelSystemIdDataAttribute (the built 062 rest.ModelDataEntity has no base of that name)'),
    (r'\$', 'compiler output kept as Java: a copy of a Scala class, which is built from source (DESIGN §3)'),
    (r'^00[124]_', 'other version: the root package com.dravivo, the oldest generation (DESIGN §1); it needs the older host APIs (core.component, core.conf, systemwideinterfaces.core.IMonitoredAction, ModelElement as a class: the host one is a trait, Axiom om.impl.builder) and classes defined nowhere (WebserviceExecutor, WebService)'),
    (r'^006_', 'other version: model generation A and its start IntegrationImpl (notes 1 and 8); its model classes extend the host ModelElement and ModelMicroflowAction as classes (the host ones are traits), and IntegrationImpl needs core.conf'),
    (r'^(003|005|00[789]|01[0-3]|019|02[0-4])_', OLD + ' (the older Java web service code, material for issues 4 and 5)'),
    (r'^(025|032|033|079)_', MAIN + ': the web service call'),
    (r'^(029|035|058|060|061|066|078)_', MAIN + ': helpers of the mappings, SOAP and REST parts'),
    (r'^(038|040|041|056|062|064|072|076|077)_', MAIN),
    (r'^051_.*/transformer/joins/', 'other version of the built 046 transformer/subquery: join rewriting over the older datastorage Query dialect (Select.WithFrom, from.relations, a 6-field ResolvedAssociation; notes 6, §4 item 14), and nothing calls it'),
    (r'^(046|047|048|051)_', MAIN + ': external entities'),
    (r'^(034|063|065)_', 'value wrappers and OData pieces that the built code does not call (issue 10); 063 and 065 other versions'),
    (r'^(044|045|049|050|05[2-5]|057)_', 'other version: the data prototype (DESIGN §1)'),
    (r'^(026|027|028|037|039|042)_', 'other version: service.* and the older REST and OData code; join material, else issue 10'),
    (r'^(030|031|036|069|07[01345])_', 'other version: the older REST, OData and documentation code'),
    (r'^(067|068)_', 'model leftover with no caller (notes 8, §2)'),
]

FIRST = 876  # source files (scala, java) in the numbered folders at the first commit
pom = open('pom.xml').read()
files = re.findall(r'<exclude>([^<]+)</exclude>', pom)
excluded = set(f.replace('?', '$') for f in files)


def class_path(path):
    m = re.search(r'src/main/(?:java|scala)/(.*)\.(?:java|scala)$', path) or re.match(r'stubs/(.*)\.(?:java|scala)$', path)
    return m.group(1) if m else None


built_by_class = {}
for p in sorted(glob.glob('[0-9][0-9][0-9]_*/src/main/*/**/*.*', recursive=True) + glob.glob('stubs/**/*.*', recursive=True)):
    if p.endswith(('.java', '.scala')) and p not in excluded:
        built_by_class[class_path(p)] = p
COPY = 'another copy is built: a class of the same fully qualified name is built from the file named after it (DESIGN §3)'
groups = {}
for f in files:
    f = f.replace('?', '$')
    if '$' not in f and class_path(f) in built_by_class:
        groups.setdefault(COPY, []).append('`%s` (built: `%s`)' % (f, built_by_class[class_path(f)]))
        continue
    reason = next(r for p, r in REASONS if re.search(p, f))
    groups.setdefault(reason, []).append('`%s`' % f)
out = ['<!-- EXCLUDED-BEGIN: written by .ci/excluded.py from the pom -->', '']
for reason, fs in groups.items():
    out.append('**%s** (%d files)' % (reason, len(fs)))
    out.append('')
    out += ['- %s' % f for f in fs]
    out.append('')
out.append('<!-- EXCLUDED-END -->')
readme = open('README.md').read()
a = readme.index('<!-- EXCLUDED-BEGIN')
b = readme.index('<!-- EXCLUDED-END -->') + len('<!-- EXCLUDED-END -->')
readme = readme[:a] + '\n'.join(out) + readme[b:]
built = len(re.findall(r'^\d{3}_', '\n'.join(files), re.M))
readme = re.sub(r'The build compiles \d+ of the first commit\'s \d+ source files',
                "The build compiles %d of the first commit's %d source files" % (FIRST - len(files), FIRST), readme)
open('README.md', 'w').write(readme)
