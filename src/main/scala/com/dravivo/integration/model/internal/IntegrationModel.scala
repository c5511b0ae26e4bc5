/*
 * Declares the read-only lookup tables over a project's integration documents, which
 * IntegrationModelImpl fills once from the project's modules. Most members map a document's
 * qualified name to that document. The ByPath maps re-key the same published services by their
 * path. isAppService is the only query that is answered by searching rather than by a map lookup.
 */
package com.dravivo.integration.model.internal

import com.dravivo.integration.model.appservices.{
  ModelAppServiceAction,
  ModelConsumedAppService
}

import com.dravivo.integration.model.HandlerName
import com.dravivo.integration.model.exportmappings.ModelExportMapping
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.model.rest.{
  ModelInteractiveRestOperation,
  ModelPublishedODataService,
  ModelPublishedRestService
}
import com.dravivo.integration.model.webservices.{
  ModelImportedWebService,
  ModelVersionedService
}
import com.dravivo.integration.model.xmlschemas.{ModelXmlSchema, ModelXmlSchemaEntry}

trait IntegrationModel {
  val xmlSchemas: Map[String, ModelXmlSchema]
  /**
   * Holds the entries of each schema in xmlSchemas, under the same qualified name as the schema.
   */
  val xmlSchemaEntries: Map[String, List[ModelXmlSchemaEntry]]
  val importMappings: Map[String, ModelImportMapping]
  val exportMappings: Map[String, ModelExportMapping]
  val consumedWebServices: Map[String, ModelImportedWebService]
  val consumedAppServices: Map[String, ModelConsumedAppService]
  val appServiceActions: Map[String, ModelAppServiceAction]
  val restServices: Vector[ModelPublishedRestService]
  val odataServices: Map[String, ModelPublishedODataService]
  /**
   * Keyed by the service's path, not by its qualified name.
   */
  val restServicesByPath: Map[String, ModelPublishedRestService]
  /**
   * One per first path segment of the REST services, e.g. "rest/" for "rest/orders/v1".
   */
  val restServiceHandlerNames: Seq[HandlerName]
  val oDataServicesByPath: Map[String, ModelPublishedODataService]
  /**
   * The operations of the interactive REST collections, keyed by the collection's qualified name
   * and the operation's name, e.g. "Shop.OrderApi.GetOrder".
   */
  val restOperations: Map[String, ModelInteractiveRestOperation]
  /**
   * Keyed by service name first, then by version number.
   */
  val publishedVersionsByService: Map[String, Map[Int, ModelVersionedService]]

  /**
   * Takes the service's plain name, not its qualified name.
   */
  def isAppService(publishedService: String): Boolean
}
