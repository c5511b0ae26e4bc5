/*
 * Builds each table of IntegrationModel eagerly at construction. It scans the modules' documents
 * once and uses getDocuments to filter them by runtime class. The derived tables read vals
 * declared earlier, so their declaration order matters: a val read before it is initialised is
 * still null. Only publishedVersionsByService consults the configuration.
 */
package com.dravivo.integration.model.internal

import com.dravivo.basis.conf.Configuration
import com.dravivo.integration.model.appservices.{
  ModelAppServiceAction,
  ModelConsumedAppService
}
import com.dravivo.integration.model.HandlerName
import com.dravivo.integration.util.IteratorUtil.RichIterable
import com.dravivo.model.projects.{ModelDocument, ModelModule}

import scala.collection.JavaConverters._
import scala.reflect.Manifest
import com.dravivo.integration.model.exportmappings.ModelExportMapping
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.model.rest.{
  ModelInteractiveRestCollection,
  ModelInteractiveRestOperation,
  ModelPublishedODataService,
  ModelPublishedRestService
}
import com.dravivo.integration.model.webservices.{
  ModelAppServiceState,
  ModelImportedWebService,
  ModelPublishedAppService,
  ModelPublishedServiceBase,
  ModelVersionedService
}
import com.dravivo.integration.model.xmlschemas.{
  ModelXmlSchema,
  ModelXmlSchemaEntry
}

class IntegrationModelImpl(modules: Iterable[ModelModule],
                           configuration: Configuration)
    extends IntegrationModel {
  /**
   * Flattened to a List once, so each getDocuments call rescans the same documents instead of
   * asking the modules again.
   */
  private val documents = modules.flatMap(_.getAllDocuments.asScala).toList

  // All documents of type T, keyed by their qualified name
  private def getDocuments[T <: ModelDocument](implicit m: Manifest[T]): Map[String, T] =
    // The implicit Manifest lets the type pattern below check each document's runtime class
    // against T, which erasure would otherwise leave unchecked, and subtypes of T match too.
    documents
      .collect {
        case document: T => document
      }
      .toBreakoutMap(document => document.getQualifiedName -> document)

  val xmlSchemas: Map[String, ModelXmlSchema] = getDocuments[ModelXmlSchema]

  val xmlSchemaEntries: Map[String, List[ModelXmlSchemaEntry]] =
    xmlSchemas.toBreakoutMap {
      case (qualifiedName, schema) => (qualifiedName, schema.getEntries.asScala.toList)
    }

  val importMappings: Map[String, ModelImportMapping] =
    getDocuments[ModelImportMapping]

  val exportMappings: Map[String, ModelExportMapping] =
    getDocuments[ModelExportMapping]

  val consumedWebServices: Map[String, ModelImportedWebService] =
    getDocuments[ModelImportedWebService]

  val consumedAppServices: Map[String, ModelConsumedAppService] =
    getDocuments[ModelConsumedAppService]

  val appServiceActions: Map[String, ModelAppServiceAction] =
    // Each consumed app service yields its actions, and the whole flattened collection is then
    // keyed by each action's own qualified name.
    consumedAppServices.flatMap {
      case (_, appService) =>
        appService.getActions.asScala
    } toBreakoutMap (action => action.getQualifiedName -> action)

  val restServices: Vector[ModelPublishedRestService] =
    getDocuments[ModelPublishedRestService].values.toVector

  val odataServices: Map[String, ModelPublishedODataService] =
    getDocuments[ModelPublishedODataService]

  val restServicesByPath
    : Map[String, ModelPublishedRestService] = restServices.toBreakoutMap {
    service =>
      (service.getPath, service)
  }

  val restServiceHandlerNames: Seq[HandlerName] =
    restServices.map(service => HandlerName.create(service.getPath)).distinct

  val oDataServicesByPath: Map[String, ModelPublishedODataService] =
    odataServices.toBreakoutMap {
      case (_, service) =>
        (service.getPath, service)
    }

  val restOperations: Map[String, ModelInteractiveRestOperation] =
    getDocuments[ModelInteractiveRestCollection].values.flatMap { collection =>
      // For collection "Shop.OrderApi" and operation "GetOrder" the key is
      // "Shop.OrderApi.GetOrder"; toMap keeps the last operation for a repeated key.
      collection.interactiveRestOperations.map(operation => (collection.qualifiedName + "." + operation.name) -> operation)
    }.toMap

  private val publishedServices
    : Map[String, ModelPublishedServiceBase] =
    // Matching on the base type collects every subtype of published service.
    getDocuments[ModelPublishedServiceBase]

  val publishedVersionsByService
    : Map[String, Map[Int, ModelVersionedService]] = {
    // Draft versions stay visible only in development mode.
    val isDraftAllowed = configuration.isInDevelopment

    publishedServices map {
      case (_, service) =>
        val versionedServices = service.getVersionedServices.asScala
        val filteredVersionedServices = versionedServices.filter(
          ver =>
            isDraftAllowed || ver.getAppServiceState != ModelAppServiceState.DRAFT)

        // Keyed by plain name, so same-named services collapse to the last one mapped, and a
        // repeated version number keeps its last entry. Outside development, versions 1 and 2 with
        // version 2 in DRAFT give Map(1 -> v1).
        service.getName -> filteredVersionedServices
          .map(svc => svc.getVersionNumber -> svc)
          .toMap
    }
  }

  /**
   * A name that matches no service, or matches only services that are not app services, gives
   * false.
   */
  def isAppService(publishedServiceName: String): Boolean = publishedServices
    .exists {
      case (_, svc) =>
        svc.getName == publishedServiceName && svc
          .isInstanceOf[ModelPublishedAppService]
    }
}
