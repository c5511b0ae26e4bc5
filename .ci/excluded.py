#!/usr/bin/env python3
"""Writes the README's list of first-commit files that are not in the build, from the pom's excludes.

The pom is the one list; run this after changing it: python3 .ci/excluded.py
"""
import glob
import re

MAIN = 'main-version file that no job of this build runs through yet (issue 10 brings it in or says why it stays out)'
OLD = 'other version that nothing in the main version calls; join material, else issue 10'
REASONS = [
    # part A: its rules go below this line
    # (end of part A)
    # part B: its rules go below this line
    # (end of part B)
    # part C: its rules go below this line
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
