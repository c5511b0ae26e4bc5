package com.dravivo.integration.model

import com.dravivo.integration.model.appservices.{ModelAppServiceAction, ModelConsumedAppService}
import com.dravivo.integration.model.exportmappings.{ModelExportMapping, ModelExportObjectMappingElement}
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.model.microflows._
import com.dravivo.integration.model.jsonstructures.ModelJsonStructure
import com.dravivo.integration.model.mappings.{ModelMappingMicroflowCallImpl, ModelMicroflowCallParameterMappingImpl, ModelObjectMappingElementImpl, ModelValueMappingElementImpl}
import com.dravivo.integration.model.rest.{ModelCorsConfiguration, ModelHttpHeader, ModelImplicitExportMapping, ModelImplicitRequestHandling, ModelInteractiveRestCollection, ModelInteractiveRestOperation, ModelPublishedODataService, ModelPublishedRestResource, ModelPublishedRestService, ModelPublishedRestServiceOperation, ModelPublishedRestServiceResource, ModelRestOperationParameter, ModelStringWithParameters, ModelCallMicroflowToChange, ModelChangeNotSupported, ModelChangeSource, ModelDataEntity, ModelQueryOptions}
import com.dravivo.integration.model.webservices._
import com.dravivo.integration.model.xmlschemas.{ModelXmlSchema, ModelXmlSchemaEntry}
import com.dravivo.modelstorage.ModelElement

import scala.jdk.CollectionConverters._

/**
 * Maps the model element type names to the classes that represent them.
 */
object ModelClassMap {
  /**
   * Keys take the form "Module$Type"; a type name not listed here has no class in this map. Returns
   * the same map every time.
   */
  val classes: java.util.Map[String, Class[_ <: ModelElement]] = Map[String, Class[_ <: ModelElement]](
    "AppServices$AppServiceAction" -> classOf[ModelAppServiceAction],
    "AppServices$ConsumedAppService" -> classOf[ModelConsumedAppService],
    "ExportMappings$ExportMapping" -> classOf[ModelExportMapping],
    "ExportMappings$ObjectMappingElement" -> classOf[ModelExportObjectMappingElement],
    "ExportMappings$ValueMappingElement" -> classOf[ModelValueMappingElementImpl],
    "ImportMappings$ImportMapping" -> classOf[ModelImportMapping],
    "ImportMappings$ObjectMappingElement" -> classOf[ModelObjectMappingElementImpl],
    "ImportMappings$ValueMappingElement" -> classOf[ModelValueMappingElementImpl],
    "JsonStructures$JsonStructure" -> classOf[ModelJsonStructure],
    "Mappings$MappingMicroflowCall" -> classOf[ModelMappingMicroflowCallImpl],
    "Mappings$MicroflowCallParameterMapping" -> classOf[ModelMicroflowCallParameterMappingImpl],
    "Microflows$AdvancedRequestHandling" -> classOf[ModelAdvancedRequestHandling],
    "Microflows$CustomRequestHandling" -> classOf[ModelCustomRequestHandling],
    "Microflows$ExportXmlAction" -> classOf[ModelExportXmlAction],
    "Microflows$FileDocumentExport" -> classOf[ModelFileDocumentExport],
    "Microflows$FormDataPart" -> classOf[ModelFormDataPart],
    "Microflows$FormDataRequestHandling" -> classOf[ModelFormDataRequestHandling],
    "Microflows$HttpConfiguration" -> classOf[ModelHttpConfiguration],
    "Microflows$HttpHeaderEntry" -> classOf[ModelHttpHeaderEntry],
    "Microflows$ImportMappingCall" -> classOf[ModelImportMappingCall],
    "Microflows$ImportXmlAction" -> classOf[ModelImportXmlAction],
    "Microflows$MappingRequestHandling" -> classOf[ModelMappingRequestHandling],
    "Microflows$ParameterMapping" -> classOf[ModelParameterMapping],
    "Microflows$ProxyConfiguration" -> classOf[ModelProxyConfiguration],
    "Microflows$ResultHandling" -> classOf[ModelResultHandling],
    "Microflows$RestCallAction" -> classOf[ModelRestCallAction],
    "Microflows$RestOperationCallAction" -> classOf[ModelRestOperationCallAction],
    "Microflows$SimpleRequestHandling" -> classOf[ModelSimpleRequestHandling],
    "Microflows$VariableExport" -> classOf[ModelVariableExport],
    "Microflows$WebServiceCallAction" -> classOf[ModelWebServiceCallAction],
    "Microflows$WebServiceOperationAdvancedParameterMapping" -> classOf[ModelWebServiceOperationAdvancedParameterMapping],
    "Microflows$WebServiceOperationSimpleParameterMapping" -> classOf[ModelWebServiceOperationSimpleParameterMapping],
    "Rest$HttpHeader" -> classOf[ModelHttpHeader],
    "Rest$ImplicitExportMapping" -> classOf[ModelImplicitExportMapping],
    "Rest$ImplicitRequestHandling" -> classOf[ModelImplicitRequestHandling],
    "Rest$InteractiveRestCollection" -> classOf[ModelInteractiveRestCollection],
    "Rest$InteractiveRestOperation" -> classOf[ModelInteractiveRestOperation],
    "Rest$PublishedODataService" -> classOf[ModelPublishedODataService],
    "Rest$PublishedODataMicroflow" -> classOf[rest.ModelPublishedODataMicroflow],
    "Rest$ConsumedODataService" -> classOf[rest.ModelConsumedODataService],
    "Rest$ODataRemoteEntitySource" -> classOf[rest.ModelODataRemoteEntitySource],
    "Rest$ODataRemoteAssociationSource" -> classOf[rest.ModelODataRemoteAssociationSource],
    "Rest$ODataMappedValue" -> classOf[rest.ModelODataMappedValue],
    "Rest$ODataKey" -> classOf[rest.ModelODataKey],
    "Rest$ODataKeyPart" -> classOf[rest.ModelODataKeyPart],
    "Microflows$SendExternalObject" -> classOf[microflows.ModelSendExternalObject],
    "Microflows$DeleteExternalObject" -> classOf[microflows.ModelDeleteExternalObject],
    "Microflows$CallExternalAction" -> classOf[microflows.ModelCallExternalAction],
    "Rest$PublishedRestService" -> classOf[ModelPublishedRestService],
    "Rest$PublishedRestServiceResource" -> classOf[ModelPublishedRestServiceResource],
    "Rest$PublishedRestServiceOperation" -> classOf[ModelPublishedRestServiceOperation],
    "Rest$RestOperationParameter" -> classOf[ModelRestOperationParameter],
    "Rest$CorsConfiguration" -> classOf[ModelCorsConfiguration],
    "Rest$StringWithParameters" -> classOf[ModelStringWithParameters],
    "Rest$CallMicroflowToChange" -> classOf[ModelCallMicroflowToChange],
    "Rest$ChangeNotSupported" -> classOf[ModelChangeNotSupported],
    "Rest$ChangeSource" -> classOf[ModelChangeSource],
    "Rest$DataEntity" -> classOf[ModelDataEntity],
    "Rest$PublishedRestResource" -> classOf[ModelPublishedRestResource],
    "Rest$QueryOptions" -> classOf[ModelQueryOptions],
    "WebServices$DataAssociation" -> classOf[ModelDataAssociationImpl],
    "WebServices$DataAttribute" -> classOf[ModelDataAttributeImpl],
    "WebServices$ImportedWebService" -> classOf[ModelImportedWebService],
    "WebServices$OperationInfo" -> classOf[ModelOperationInfoImpl],
    "WebServices$PartEncoding" -> classOf[ModelPartEncodingImpl],
    "WebServices$PublishedAppService" -> classOf[ModelPublishedAppService],
    "WebServices$PublishedOperation" -> classOf[ModelPublishedOperationImpl],
    "WebServices$PublishedParameter" -> classOf[ModelPublishedParameterImpl],
    "WebServices$PublishedServiceBase" -> classOf[ModelPublishedServiceBaseImpl],
    "WebServices$RpcMessagePartElement" -> classOf[ModelRpcMessagePartElementImpl],
    "WebServices$RpcOperationElement" -> classOf[ModelRpcOperationElementImpl],
    "WebServices$ServiceInfo" -> classOf[ModelServiceInfoImpl],
    "WebServices$VersionedService" -> classOf[ModelVersionedServiceImpl],
    "WebServices$WsdlDescription" -> classOf[ModelWsdlDescription],
    "XmlSchemas$XmlSchema" -> classOf[ModelXmlSchema],
    "XmlSchemas$XmlSchemaEntry" -> classOf[ModelXmlSchemaEntry]
  ).asJava
}
