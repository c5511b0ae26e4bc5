#!/usr/bin/env python3
"""Writes the README's list of first-commit files that are not in the build: the files left in the numbered folders.

The build compiles src/main and stubs/ only; run this after moving a file: python3 .ci/excluded.py
"""
import glob
import re

REASONS = [
    (r'^063_.*/model/DravivoValue\.scala',
     'not a copy, though named as the built 034 model.DravivoValue: it holds InputStreamValue, which nothing uses, and cannot compile, as its mkString and mkInputStream override nothing in the built DravivoValue'),
    (r'^004_.*/com/dravivo/CallWebserviceMicroflowAction\.scala',
     "can't be made to compile (microflow action; only the two root action factories, which stay out, create it): it builds and reads its SOAP call through OperationDescriptor, WebserviceRequest, XmlElements and XmlToDravivoObjectConverter, defined nowhere (what they write and parse can't be told from this code); it extends MicroflowAction[AnyRef], where the host's older modules.microflowengine.actions.MicroflowAction, which the built 003 ImportXMLAction and 004 XmlImportAction extend, takes no type parameter; it needs integration.internal.IntegrationImpl (006, out), MicroflowEngineModule and Axiom's om.impl.builder.StAXOMBuilder, and reads ModelResultHandling.getBind/getResultVariableName/getResultType and ModelImportMappingCall.getReturnValueMapping/getRange, which the built 062 model does not have"),
    (r'^00[14]_.*/com/dravivo/(IntegrationMicroflowActionFactory|ServiceActionFactory)\.scala',
     "can't be made to compile (action factory; nothing registers it): it creates the call web service action (004 CallWebserviceMicroflowAction, which can't be compiled; 001 names it CallWebServiceMicroflowAction and its import and export actions ImportXmlMicroflowAction and ExportXmlMicroflowAction, defined nowhere) and matches model.microflows.ModelAppServiceCallAction, defined nowhere; it reads ModelImportedWebService.getDescription, ModelHttpConfiguration.getUseHttpAuthentication and ModelExportXmlAction.getExportMapping/getParameterVariableName, which the built 062 model does not have"),
    (r'^004_.*/com/dravivo/XmlExportAction\.scala',
     "can't be made to compile (microflow action; only the root action factories, which stay out, create it): it serializes through XmlExportSerializer(integration, component, context, factory).buildElement, defined nowhere; the one class of that shape, 004 ModelXmlExporter, offers buildDocument and can't be compiled itself (it reads ModelExportMapping.getRootElement and XmlNameParser)"),
    (r'^004_.*/com/dravivo/ModelXmlExporter\.java',
     'other version of the built 029 exporter.xml.XmlExporter; only 004 DomainObjectMessagePart and VariableMessagePart (out) call it. It reads ModelExportMapping.getRootElement, which the built 062 ModelExportMapping does not have, and parses names with XmlNameParser, defined nowhere'),
    (r'^002_.*/com/dravivo/XmlExporter\.java|^003_.*/xmlexporter/XMLExporter\.java',
     'other version of the built 029 exporter.xml.XmlExporter; nothing built calls it (003: only the 003 Java messageparts, which stay out). It reads ModelExportMapping.getElements and mappings.ModelObjectMappingElement.getCustomHandlerCall, which the built 062 model does not have (it has rootMappingElements and mappingMicroflowCall); 003 also calls XmlUtil.getQName(String) and XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE, which the built 029 xml package does not have'),
    (r'^004_.*/com/dravivo/XmlObjectImporter\.java',
     'other version of the built 029 importer; only 002 WebServiceAuthenticator and 004 WebserviceAuthenticator (out) call it. It reads ModelImportMapping.getSchemaRef and getValidateAgainstSchema and ModelXmlSchema.getSchemaContentss, which the built 062 model does not have, and drives xmlimporter.XMLStreamingHandler with a LocalComponent constructor (003), which stays out'),
    (r'^004_.*/com/dravivo/XmlObjectHandler\.java',
     'other version of the built 029 importer that nothing calls: it needs ObjectStore (a project class of that constructor), ObjectMappingDefinition and XmlElementFrame, defined nowhere, and host types the stand-in does not have (core.objectmanagement.DravivoObject as a class, modules.microflowengine.microflow.CustomReturnType and Error_Rollbacked)'),
    (r'^004_.*/com/dravivo/ImportMappingIndex\.java|^004_.*/integration/xmlimporter/XMLStreamingHandler\.java',
     'other version of the built 029 importer that nothing built calls: it needs ObjectMapping, ObjectMappingDefinition and ValueMappingDefinition (the handler also ObjectBuilder and ObjectNode), defined nowhere, and reads ModelImportMapping.getElements, which the built 062 model does not have'),
    (r'^002_.*/com/dravivo/ImportMappingIndex\.java',
     'other version that nothing built calls: it indexes MappingElement, defined nowhere'),
    (r'^002_.*/integration/xmlimporter/XMLStreamingHandler\.java',
     'other version of the built 029 importer that nothing built calls: it needs MappingElement, ObjectBuilder, ObjectNode and ValueMapping, defined nowhere, 002 ImportMappingIndex, which stays out, and ModelImportMapping.getElements, which the built 062 model does not have'),
    (r'^00[24]_.*/com/dravivo/(WebServiceAuthenticator|WebserviceAuthenticator)\.java',
     "other version of the built 023 WebServiceCallHeaderProcessor (002 SoapRequestHandler calls that one), so nothing calls it: it imports the custom header through 004 XmlObjectImporter, which stays out, logs in through the host session API core.session (SessionFactory, SystemSession, User), which the stand-in does not have (it has basis.session.User), and compares the service's header authentication with model.integration.ModelHeaderAuthentication, where the built ModelVersionedService gives model.webservices.ModelHeaderAuthentication; 004 also calls LocalComponent.sessionManager and createSystemContext, which the stand-in does not have"),
    (r'^004_.*/com/dravivo/AbstractWebserviceHandler\.java',
     "other version of the built 011 WebserviceHandler; only 004 PublishedServiceHandler and 004 WebserviceRequestHandler.java (a copy of the built 002 WebserviceRequestHandler.scala) extend it, both out: it reads the application root URL from the host singleton (core.impl.MxRuntimeImpl.getInstance().getConfiguration()); the stand-in's MxRuntimeImpl only gives loggers, it has no runtime and no settings"),
    (r'^004_.*/com/dravivo/PublishedServiceHandler\.java',
     'other version of the built 030 WebserviceDocHandler that nothing calls (the 002 WebServiceHandler, the same page over the built module, is built): it needs WebServicesModule (getEndpointUrl), defined nowhere, and extends 004 AbstractWebserviceHandler, which stays out'),
    (r'^004_.*/com/dravivo/(Abstract|AbstractComplex|Attributed|Composite|DomainObject|Encoded|Expression|Formatted|Variable)?MessagePart\.java',
     "other version of the call message parts (the built 029 messageparts are used); only 004 CallWebserviceMicroflowAction, which can't be compiled, would call them: MessagePart.prepare takes RequestContext, defined nowhere (the action passes itself); DomainObject/VariableMessagePart also need 004 ModelXmlExporter, which stays out"),
    (r'^004_.*/com/dravivo/SoapResponseWriter\.java',
     'other version of the built 021 ResultWriter that nothing calls: it writes through SoapXmlWriter, defined nowhere, and reads the host class core.objectmanagement.member.DravivoString, which the stand-in does not have'),
    (r'^004_.*/com/dravivo/(ServiceRequestMonitor|ServiceResponseTask)\.java|^004_.*/com/dravivo/(MonitoredAction|ServiceRunner)\.scala',
     'other version of the built 029 WebServiceActionMonitor that nothing calls: it needs WebServiceContext (ServiceRequestMonitor, ServiceResponseTask), ServiceOptions and ServiceRunnerImpl (ServiceRunner), ExecutionTypeProvider (MonitoredAction), defined nowhere, and the host core.component.MxRuntime and systemwideinterfaces.core.IMonitoredAction, which the stand-in does not have (it has basis.component.MxRuntime and basis.actionmanagement.IMonitoredAction)'),
    (r'^004_.*/com/dravivo/WebserviceCaller\.java',
     'other version of the built web service call (025/029/032/079) that nothing built calls: it needs ImportedWebService, WebServicePort and WebServiceRequestInfo, defined nowhere, and the host core.conf.Configuration and util.classloading, which the stand-in does not have'),
    (r'^002_.*/com/dravivo/ImportMappingContext\.scala|^004_.*/com/dravivo/ExecutionVariables\.scala',
     "other version that nothing calls: it converts the microflow parameter values with ImportValueConverter.convert (002, passing an isNil flag) or ValueConverter.convert (004), defined nowhere; which converter and flag is meant can't be told from the code (the built 004 XmlValueConverter.convertValue takes a fail-on-empty flag)"),
    (r'^002_.*/com/dravivo/WebserviceFacade\.scala',
     "other version that nothing calls: it only forwards to WebserviceExecutor.callWebservice, defined nowhere (what it calls can't be told from this code)"),
    (r'^(003|005|008|011)_.*/webservices/call/WebserviceCaller\.java',
     'other version of the SOAP call (a static call over Metro Dispatch); nothing built calls it (the built 040 WebServiceCallAction sends through WebserviceHttpPost). It needs the host core.conf.Configuration and util.classloading.Runner, which the stand-in does not have, reads the built 027 RequestInfo through members it does not have (importedWebserviceDefinition/getImportedWebserviceDefinition, serviceName), and builds the built 027 WebserviceResponse with constructors it does not have ((InputStream, HttpClient) and (SAXSource); the built one takes Option[Either[InputStream, SAXSource]])'),
    (r'^(003|024)_.*/xmlimporter/handlers/ObjectHandler\.java',
     'other version of the object handling of the XML import (the built 029 importer does it); only the older XMLStreamingHandler (out) calls it. It needs host members the stand-in does not have (core.objectmanagement.DravivoObject.setChangedDate and SecurityRuntimeException, modules.microflowengine.microflow.CustomReturnType and Error_Rollbacked, IDravivoObject.hasChangedDateAttribute, a three-argument UserException, core.util.DataType as a data type class) and calls the built handlers in other forms: 003 makes ObjectImportInfo(LocalComponent, ...), the built 013 one takes InternalIntegration; 024 makes ObjectStorer(InternalIntegration, ...), the built 003 one takes LocalComponent'),
    (r'^(012|024)_.*/xmlimporter/mapping/XMLMappingCollection\.java',
     'other version of the mapping index of the XML import; only the older XMLStreamingHandler and ObjectHandler (out) call it. It reads the getter model the built 062 model does not have (ModelImportMapping.getWsdlFile, getUseSubtransactionsForMicroflows, getBaseTypeTable, getElements, ModelObjectMappingElement.getCustomHandlerCall) and compares the built mappings.ModelObjectHandlingEnum with importmappings.ModelObjectHandlingEnum (024 also the built mappings.ModelElementType with integration.ModelElementType)'),
    (r'^(003|011|024)_.*/xmlimporter/XMLStreamingHandler\.java',
     'other version: the SAX handler of the older XML import (the built 029 importer.xml.XmlStreamingHandler does it); only the older XmlImporter and 004 XmlObjectImporter (out) call it. It needs ObjectHandler and XMLMappingCollection, which stay out, and ModelImportMapping.getElements, which the built 062 model does not have (024 also calls clone() on the built 011 PathBuilder, which does not override the protected Object.clone)'),
    (r'^(003|008|024)_.*/xmlimporter/XmlImporter\.java',
     'other version of the XML import (the built 029 importer.xml.XmlImporter does it); nothing built calls it. It drives the older XMLStreamingHandler, which stays out; besides, 003 reads ModelXmlSchema.getSchemaContentss and ModelImportMapping.getValidateAgainstSchema, which the built 062 model does not have, 008 and 024 hold the schema entries of the built 035 XsdUtil (ModelXmlSchemaEntry) as ModelXmlSchemaContents, and 003 and 008 use a CustomErrorHandler defined nowhere (024 has its own)'),
    (r'^009_.*/http/(HttpRequest|LoggableHttpClient)\.scala',
     'other version of the HTTP client (the host HttpExecutor is used); nothing calls them. LoggableHttpClient calls InputStream.log(ILogNode, String), defined nowhere (the built 029 util.InputStreamUtil.RichInputStream has no log), and HttpRequest mixes LoggableHttpClient in'),
    (r'^011_.*/webservices/call/messageparts/IMessageRequestPart\.java',
     'other version of the request part (the built 029 messageparts.MessageRequestPart is used); nothing calls it. Its evaluate takes actions.microflow.CallWebServiceAction, which is not built (035 CallWebServiceAction stays out)'),
    (r'^036_.*/(requesthandlers/BasicRestDocRequestHandler|rest/basic/RestApiDocRepresentation)\.scala',
     "can't be made to compile (BasicRestDocRequestHandler is a request handler; nothing registers it): it writes the page through 036 rest.basic.RestApiDocRepresentation, which extends the built 030 documentation.ApiDocRepresentation and must override its getResources: Map[String, model.integration.ModelPublishedRestServiceBase] (the 010 getter trait) from integration.model.restServicesByPath, which holds the 062 ModelPublishedRestService (the type table ModelClassMap maps Rest$PublishedRestService to it), no such base, so the published services can't be given in that type; it also declares the 070 model.rest.ModelPublishedRestServiceBase (built, which the 062 service does not extend either) as the value type, calls ApiDocRepresentation with (integration, writer) (built: (writer)) and reads IntegrationConstants.RestHandler, which 041 lacks"),
    (r'^036_.*/requesthandlers/BasicAuthenticator\.scala',
     'other version of the built 029 authentication.BasicAuthenticator and the guest step of the built 026 Authenticator; nothing calls it, and it needs more than small mends: http.constants (HEADER_AUTHORIZATION) and InternalIntegration.isAnonymousOdataService are defined nowhere, IntegrationConstants has no RestHandler or OdataHandler, it calls RichString.splitTakeLast2 with a String (the built 038 one takes a Char and gives (String, Option[String])), the host ModelProjectSecurity has securityLevel, not getSecurityLevel'),
    (r'^036_',
     'other version: the basic REST query path before 040 rest/publish, nothing built calls it; it needs more than small mends: it instantiates RestException(code, message) and reads its httpStatusCode/errorMessage (the built 029 RestException is a trait without them), reads the getter model (ModelPublishedRestResource.getDataEntity, model.webservices.ModelSystemIdDataAttribute, ICore.isSubClassOf of the older host), builds rest.query.DataQuery with resource, selection and xpath (not built; the built 007 rest.DataQuery has other fields), needs InternalIntegration.dataStorage and dataStorageConverters (absent), and the JsonGeneratorWrapper(Util), contentgenerators and U2028U2029CharacterEscapes of the older 008/010 code, which stay out or are defined nowhere'),
    (r'^026_.*/authentication/GuestAuthenticator\.scala',
     'other version of the guest step of the built 026 Authenticator (its guest()); nothing calls it, and it needs a project member defined nowhere, InternalIntegration.isAnonymousOdataService, besides small mends (IntegrationConstants.OdataHandler: 041 has ODataHandler; ModelProjectSecurity.getSecurityLevel: the host has securityLevel; getNumberConcurrentSessions() with parentheses, the host member has none)'),
    (r'^010_.*/model/webservices/ModelImportedServiceImpl\.scala',
     "other version of the consumed service model (062 ModelImportedWebService is built); nothing calls it, and it can't be mended small: it extends the host ModelDocument as a class (the host one is a trait) and mixes in model.webservices.ModelImportedService as a trait, but the built 006 ModelImportedService is a class (ModelElementImpl with ModelDocument) that already holds public vars description and wsdlUrl, which this class declares again as protected vars"),
    (r'^010_.*/rest/odata/(MetadataRepresentation|ServiceFeedRepresentation)\.scala',
     'other version (OData 1); nothing calls it: it needs 036 rest.RestUtil, which stays out, and with it in, it passes the 010 getter-model ModelPublishedOdataService where RestUtil takes the 070 model.rest.ModelPublishedRestServiceBase (type mismatch); MetadataRepresentation also reads IMetaObject.getModuleName, which the host stand-in does not have'),
    (r'^035_.*/xmlexporter/XMLExporter\.scala',
     'other version of the built 040 exporter.xml.XmlExporter; nothing built calls it (its callers, the 007 Java messageparts MappingRequestPart and AdvancedMessageXMLSubpart, stay out; 035 ExportXMLAction exports through the built XmlExporter): it calls parseValueToString(mapping, value, roundingMode), defined nowhere, InternalIntegration.getRoundingMode, XmlValidator.doValidate, mappings.ModelMappingMicroflowParameter and ModelValueMappingElement.getExpectedContentTypes, none of which the build has, and the older host core.component.ICore'),
    (r'^027_.*/webservices/call/HttpClientDispatcher\.scala',
     "other version of the HTTP dispatch of the built web service call; only 027 WebserviceCaller (out) calls it, and it needs more than small mends: it sends through httpClient.execute(request) and reads the answer's content, statusCode and reasonPhrase, but the host HttpClientBuilder.build gives an HttpExecutor without execute (the host sends through HttpExecutor.request(client, request)(handler)); it calls build(host, timeout) (host: build(timeoutSeconds, sslContext)) and WebserviceResponse(stream, client =), a companion that the built 027 WebserviceResponse (a class over one Option[Either[InputStream, SAXSource]]) does not have"),
    (r'^027_.*/webservices/call/WebserviceCaller\.scala',
     'other version of the built web service call (025/029/032/079); only the older Java WebserviceModule code (out) calls its name, and it needs more than small mends: MessageRequestPart.sendOnlyBody, String.toBase64String, InputStream.mkStringWithStream and HttpConfiguration.useHttpClientForWSCalls are defined nowhere, it builds new HttpClientBuilder(http, logger) (host: new HttpClientBuilder(configuration)), uses the Try that the built PrivilegedUtil.withPrivileged gives as the SOAP envelope, creates 027 HttpClientDispatcher (out) and calls WebserviceResponse as a companion the built class does not have'),
    (r'^027_.*/http/ClientClosingHttpResponseWrapper\.scala',
     "other version, nothing calls it: it wraps http.ClientClosingHttpResponse and implements integration.IHttpResponse with integration.HttpHeader, all three defined nowhere (what they hold can't be told from this code)"),
    (r'^010_.*/rest/odata/ODataDataQuery\.scala',
     'other version (OData 1); nothing calls it, and it needs more than small mends: it extends the built 007 rest.DataQuery with (resource, parameters) and overrides a val resource, but the built DataQuery takes (entity: IMetaObject, limit: Int, parameters) and has no resource; the entity and the limit would have to be looked up from the 010 getter-model ModelPublishedRestResource'),
    (r'^026_.*/service/(CorsHeaders|rest/OperationsGroup)\.scala',
     'other version of the built 040 rest.publish.CorsHeaders; nothing calls OperationsGroup, and only it calls CorsHeaders, which needs more than small mends: it takes the older host core.conf.Configuration, which the stand-in does not have (the built code reads basis.conf.Configuration), and service.rest.RequestType, defined nowhere, and every model member it reads has another form in the built 062 model (getCorsConfiguration: corsConfiguration is an Option; getOperations, getHttpMethod, getAllowAuthentication; getAllowedOrigins and getMaxAge are Option[String])'),
    (r'^027_.*/requesthandlers/ODataDocRequestHandler\.scala',
     "can't be made to compile (request handler; nothing registers it, the built 040 odata.publish.ODataDocProcessors serves odata-doc/): it writes the page through 005 rest.odata.representation.ODataApiDocRepresentation, which must override getResources: Map[String, model.integration.ModelPublishedRestServiceBase] of the built 030 documentation.ApiDocRepresentation from InternalIntegration.getOdataServicesByServicePath, defined nowhere; the published OData services of this program are the 062 ModelPublishedODataService (the type table ModelClassMap maps Rest$PublishedODataService to it, and IntegrationModel.oDataServicesByPath holds them), which is no 010 ModelPublishedRestServiceBase, so no such member can give them in that type; 005 also reads IntegrationConstants.OdataHandler (041: ODataHandler)"),
    (r'^006_.*/integration/xmlimporter/XMLStreamingHandler\.java',
     'other version of the built 029 importer (importer.xml.XmlStreamingHandler); nothing built calls it (its callers, the older 003/008/024 XmlImporter and 004 XmlObjectImporter, stay out; no copy of this class name is built): it needs the root-package classes com.dravivo.{ImportHandler, ImportObject, MappingDefinition, MappingDefinitions, MemberMappingDefinition, ObjectMappingDefinition, XmlPath}, defined nowhere, the older host core.component.LocalComponent, which the stand-in does not have, and ModelImportMapping.getElements, which the built 062 import mapping does not have'),
    (r'^006_.*/integration/internal/IntegrationImpl\.scala',
     "other version of the start (007 InternalIntegrationImpl is built and starts the integration), and more than small mends: it is no request handler, action or action factory, and only the other-version 004 CallWebserviceMicroflowAction (out, can't be compiled) calls it. It calls classes of its package defined nowhere, whose behaviour the code does not tell (internal.{MicroflowActionFactory, ActionFactoryRegistry, AdminAction(integration, module), WebServiceHandler, WebServiceDocumentationHandler, XmlImporter(integration, component, context).importXml}), instantiates the built trait WebserviceModule and calls its callWebservice, which it does not have, and its overrides do not match the built 035 Integration trait (importXmlStream with 4 and 7 arguments where the trait has 5 and 8; getWsdlFiles/getWsdlFile over 006 ModelImportedService where the trait has ModelImportedWebService; no importJsonStream, getImportMapping(s), getExportMapping, getAppServiceAction); it also needs the older host core.component.{LocalComponent, MxRuntime}, core.conf.Configuration and core.event.EventConstants, which the stand-in does not have"),
    (r'^044_.*/data/internal/MyCore\.scala',
     'data prototype; nothing built calls it (its users 044 ODataFeed, 049 DravivoIdentifierMapping and 055 EntityIdentifierMap stay out): it calls the host static facade com.dravivo.core.Core (getMetaObject(..).getId as a Short entity id, createDravivoIdentifier(Long), getMetaPrimitive, createDataType(entity, attribute)), which the host stand-in does not have (the built code reaches the core through LocalComponent.core; the host IMetaObject has no getId)'),
    (r'^044_.*/data/odata/ODataFeed\.scala',
     'data prototype; only 044 ReadOData (out) calls it: it builds FeedDataTable, FeedDataTableSchema and FeedDataRow, defined nowhere, reads Model.ModelEntityType.attributeTypesByName, which the host stand-in does not have, calls PrimitiveValue.fromString(String)(IDataType), where the built 034 one takes (Option[String], IDataType), and needs 044 MyCore (out)'),
    (r'^044_.*/data/odata/reader/ReadOData\.scala',
     'data prototype; nothing calls it (the built 046 FeedParser reads feeds): it returns the 044 ODataFeed, which stays out (FeedDataTable and its rows are defined nowhere)'),
    (r'^045_.*/data/configuration/Configuration(Impl)?\.scala',
     'data prototype; nothing calls it: Configuration (and ConfigurationImpl through it) extends the host trait com.dravivo.configuration.Configuration and ConfigurationImpl needs its ConfigParam, ConfigTypes and ConfigValue and http.configuration.MapUnrestrictedType, which the host stand-in does not have (the built code uses basis.conf.Configuration)'),
    (r'^045_.*/data/odata/ProjectODataServices\.scala',
     'data prototype of the built 046 IntegrationDataModelImpl; nothing calls it: it reads InternalIntegrationData.store (the built trait has componentStore) and ModelConsumedODataService.getEntities, which the built 062 model does not have, builds ConsumedODataService(model, configuration), where the built 046 one is built by apply(model, remoteEntities, configuration, parser, component), and needs collection.breakOut'),
    (r'^049_.*/data/odata/DravivoIdentifierMapping\.scala',
     'data prototype; nothing calls it: it needs 044 MyCore, which stays out (the host static com.dravivo.core.Core is not in the stand-in)'),
    (r'^050_.*/data/odata/FeedIdentifierTransformer\.scala',
     'data prototype; nothing calls it: it calls EntityIdentifierMap.register(String, Long), which 055 does not have (it takes (Long, Long) or (Short, Long)), puts the IDravivoIdentifier of local() into the built 046 EntryKeyProperty, which holds an Option[Long], and needs 055 EntityIdentifierMap, which stays out'),
    (r'^050_.*/data/odata/LocalToRemoteIdentifierNameTransformer\.scala',
     'data prototype; nothing calls it (the built 046 LocalToRemoteOql renames members): a transformer over an older datastorage API that the host stand-in does not have: datastorage.handler.steps.Transformer, query.plans.QueryExpr and its transformAllExpressions'),
    (r'^05[34]_.*/data/odata/(AnonymousParameterTransformer|DravivoIdentifierTransformer)\.scala',
     'data prototype; nothing calls it (the built 046 AnonymousParameterToLiteral and 041 LocalToRemoteIdentifierImpl do this work): a transformer over an older datastorage API that the host stand-in does not have: datastorage.handler.steps.Transformer, query.plans.QueryExpr, oqltree.queryplans.QueryPlan and its transform().downWithContext, oqltree.transformations.Transformations (In, AnyContext, ContextHas); DravivoIdentifierTransformer also matches AnonymousParameter with two fields, the stand-in has one'),
    (r'^051_.*/transformer/joins/OqlJoinsTransformer\.scala',
     'other version of the built 046 transformer.subquery.OqlSubqueryToODataAst; nothing calls it (the other joins/* files are built): it calls joins.SimplifyJoinToJoinPaths, defined nowhere (the one built is 046 subquery.SimplifyJoinToJoinPaths, private to package subquery and over subquery.SimpleJoin, not joins.SimpleJoin), and reads NavigationExpressionContainer.exp, which the built 062 AST names step'),
    (r'^052_.*/data/odata/InMemoryLocalToRemoteMapping\.scala',
     'data prototype: it reads IMetaObject.getId (a Short entity id), which the host IMetaObject does not have; only 052 LocalToRemoteMappingFromEntityType (out) calls it'),
    (r'^052_.*/data/odata/LocalToRemoteMappingFromEntityType\.scala',
     'data prototype; nothing calls it: it builds transformer.EntityIdentifierMap(core, retrieve, key, store), defined nowhere (055 has another class, EntityIdentifierMap(MyCore), in package data.odata), reads ODataEntity.service, which the built 041 ODataEntity does not have, matches the key parts as (name, data type) pairs, where the built 041 ODataKeyPart is a case class of four fields, and needs InMemoryLocalToRemoteMapping (out)'),
    (r'^055_.*/data/odata/EntityIdentifierMap\.scala',
     'data prototype: it needs 044 MyCore, which stays out (the host static com.dravivo.core.Core is not in the stand-in); only the prototype 050 FeedIdentifierTransformer (out) calls it, with other arguments'),
    (r'^057_.*/data/odata/transformer/AssociationToKeyAttribute\.scala',
     'data prototype; nothing calls it: it extends integration.model.Transformer and uses util.ModelODataEntityUtil, both defined nowhere, the older datastorage oqltree.transformations (In, AnyContext) and Select.transform().downWithContext, which the host stand-in does not have, and ODataEntity members the built 041 one does not have (getNavigationProperties, otherSide, keyName)'),
    (r'^067_.*/model/entitystructures/ModelEntityStructure\.scala',
     'model leftover; nothing calls it: it extends model.xmlschemas.ModelMxSchema, defined nowhere'),
    (r'^027_.*/actions/microflow/IntegrationMicroflowActionFactory\.scala',
     'other version of the built 040 IntegrationMicroflowActions (action factory; nothing registers it); it cannot be made to compile: it implements the older host API modules.microflowengine.actions.MicroflowActionFactory.createMicroflowAction(LocalComponent, ModelMicroflowAction) and returns the built RestCallAction, WebServiceCallAction, ImportAction and ExportAction as modules.microflowengine.actions.MicroflowAction, but they are com.dravivo.microflows.MicroflowAction; it builds WebServiceCallAction with (integration, action, ModelWsdlDescription, ExpressionParser), the built constructor takes (integration, action, ConsumedWebserviceModule), and HttpClientBuilder with (InternalHttp, ILogNode), the host one takes an HttpConfiguration; model.microflows.ModelAppServiceCallAction and the host SubMicroflowAction are defined nowhere'),
    (r'^037_.*/service/rest/RestUriParser\.scala',
     'other version, nothing calls it: it reads IntegrationModel.restOperationsByPath, which the built 059 IntegrationModel does not have (its restOperations are the consumed interactive REST operations)'),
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
    (r'^039_.*/http/HttpHeaders\.scala',
     'other version, nothing calls it (the built code uses the host com.dravivo.http.HttpHeaders): it reads the getter model (ModelHttpConfiguration.getHeaderEntries, getUseAuthentication, getHttpAuthenticationUserName, getAuthenticationPassword) and util.MicroflowExpression(expression, parser), which the built 062 model and the util MicroflowExpression (component, microflow, expression) replaced'),
    (r'^074_',
     "other version, nothing calls it: needs scala.util.parsing.json (JSONObject, JSONFormat), which Scala 2.13 and the build's libraries do not have"),
    (r'^035_.*/actions/microflow/CallWebServiceAction\.scala',
     'other version of the built 040 WebServiceCallAction; cannot be made to compile: it sends through InternalIntegration.callWebservice(configuration, location, soapAction, RequestInfo), defined nowhere in the build (its one implementation was the Java WebserviceModule of 003/010-012, which stays out), reads SoapRequestInfo.location, authenticationUsernameExpression, authenticationPasswordExpression, customHttpHeaders and getServiceName and ModelWebServiceCallAction.getSendNullValueChoice, which the built 027 SoapRequestInfo and 062 ModelWebServiceCallAction (no HTTP configuration) do not have, and builds a 13-argument RequestInfo where the built 027 case class takes 11 others (Option[ImportedService], HttpHeaders); nothing registers it'),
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
    (r'^010_.*/rest/odata/ODataAtomXmlRepresentation\.scala',
     'other version (OData 1 Atom); nothing calls it: it needs IntegrationConstants.RestLogNodeName, a 4-argument XMLStreamWriterWrapper (the built one takes 3), InternalIntegration.getNewDate/decimalFormat/currencyFormat and retrieveAccessiblePrimitives/Associations, defined nowhere, the older host member classes core.objectmanagement.member.Dravivo{Boolean,Currency,DateTime,Enum,Float,HashString,String} and IMetaObject.hasChangedDateAttr, and instantiates RestException (a trait in the build)'),
    (r'^029_.*/rest/odata/representation/(MetadataRepresentation|ServiceFeedRepresentation)\.scala',
     'other version (OData 2) of the built 040 metadata and service document producers; nothing calls it: it reads the stored documents and resources of the service (ModelPublishedODataService.getMetadata/getServiceFeed/getResources) and (MetadataRepresentation) model.webservices.ModelSystemIdDataAttribute, which the built 062 model does not have'),
    (r'^029_.*/rest/odata/representation/XmlRepresentation\.scala',
     "other version (OData 2) of the built 041 Atom serialization; nothing calls it but 029 AtomXmlRepresentation (out): it needs xml.StreamingXmlWriter, defined nowhere (the built 041 data.odata.serialization.xml.StreamingXmlWriter takes that package's IllegalCharPolicy, not the xml.IllegalCharPolicy of this API), and the 061 Xml builder no longer fits it (Xml.emptyElem is an XmlEmptyElement where an XmlStartElement is declared)"),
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
    (r'^038_.*/ModelDataEntityBaseUtil\.scala',
     'no caller, and its types are defined nowhere: model.webservices.ModelDataEntityBase, ModelSystemIdDataAttribute (the built 062 rest.ModelDataEntity has no base of that name)'),
    (r'\$',
     'compiler output kept as Java: a copy of a Scala class, which is built from source'),
]

FIRST = 876  # source files (scala, java) in the numbered folders at the first commit
files = sorted(glob.glob('[0-9][0-9][0-9]_*/src/main/*/**/*.*', recursive=True))


def class_path(path):
    m = re.search(r'src/main/(?:java|scala)/(.*)\.(?:java|scala)$', path) or re.match(r'stubs/(.*)\.(?:java|scala)$', path)
    return m.group(1) if m else None


def defines_own_name(path):
    """Whether the file declares the type its name gives, as a copy of a built class does."""
    name = re.escape(path.rsplit('/', 1)[1].split('.')[0])
    return re.search(r'\b(class|trait|object|interface|enum)\s+%s\b' % name, open(path, errors='replace').read())


built_by_class = {}
for p in sorted(glob.glob('src/main/*/**/*.*', recursive=True) + glob.glob('stubs/**/*.*', recursive=True)):
    if p.endswith(('.java', '.scala')):
        built_by_class[class_path(p)] = p
COPY = 'another copy is built: a class of the same fully qualified name is built from the file named after it'
groups = {}
for f in files:
    if '$' not in f and class_path(f) in built_by_class and defines_own_name(f):
        groups.setdefault(COPY, []).append('`%s` (built: `%s`)' % (f, built_by_class[class_path(f)]))
        continue
    reason = next(r for p, r in REASONS if re.search(p, f))
    groups.setdefault(reason, []).append('`%s`' % f)
out = ['<!-- EXCLUDED-BEGIN: written by .ci/excluded.py from the numbered folders -->', '']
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
readme = re.sub(r'The build compiles \d+ of the first commit\'s \d+ source files',
                "The build compiles %d of the first commit's %d source files" % (FIRST - len(files), FIRST), readme)
open('README.md', 'w').write(readme)
