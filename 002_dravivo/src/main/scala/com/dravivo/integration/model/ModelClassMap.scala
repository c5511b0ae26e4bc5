package com.dravivo.integration.model

import com.dravivo.integration.model.appservices.{ModelAppServiceAction, ModelConsumedAppService}
import com.dravivo.integration.model.exportmappings.ModelExportMapping
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.model.rest.{ModelPublishedODataService, ModelPublishedRestService}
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
    "ImportMappings$ImportMapping" -> classOf[ModelImportMapping],
    "Rest$PublishedODataService" -> classOf[ModelPublishedODataService],
    "Rest$ConsumedODataService" -> classOf[rest.ModelConsumedODataService],
    "Rest$ODataRemoteEntitySource" -> classOf[rest.ModelODataRemoteEntitySource],
    "Rest$ODataRemoteAssociationSource" -> classOf[rest.ModelODataRemoteAssociationSource],
    "Rest$ODataMappedValue" -> classOf[rest.ModelODataMappedValue],
    "Rest$ODataKey" -> classOf[rest.ModelODataKey],
    "Rest$ODataKeyPart" -> classOf[rest.ModelODataKeyPart],
    "Microflows$HttpConfiguration" -> classOf[microflows.ModelHttpConfiguration],
    "Microflows$HttpHeaderEntry" -> classOf[microflows.ModelHttpHeaderEntry],
    "Microflows$SendExternalObject" -> classOf[microflows.ModelSendExternalObject],
    "Microflows$DeleteExternalObject" -> classOf[microflows.ModelDeleteExternalObject],
    "Microflows$CallExternalAction" -> classOf[microflows.ModelCallExternalAction],
    "Rest$PublishedRestService" -> classOf[ModelPublishedRestService],
    "WebServices$DataAssociation" -> classOf[ModelDataAssociationImpl],
    "WebServices$DataAttribute" -> classOf[ModelDataAttributeImpl],
    "WebServices$ImportedWebService" -> classOf[ModelImportedWebService],
    "WebServices$PublishedAppService" -> classOf[ModelPublishedAppService],
    "WebServices$PublishedOperation" -> classOf[ModelPublishedOperationImpl],
    "WebServices$PublishedParameter" -> classOf[ModelPublishedParameterImpl],
    "WebServices$PublishedServiceBase" -> classOf[ModelPublishedServiceBaseImpl],
    "WebServices$VersionedService" -> classOf[ModelVersionedServiceImpl],
    "XmlSchemas$XmlSchema" -> classOf[ModelXmlSchema],
    "XmlSchemas$XmlSchemaEntry" -> classOf[ModelXmlSchemaEntry]
  ).asJava
}
