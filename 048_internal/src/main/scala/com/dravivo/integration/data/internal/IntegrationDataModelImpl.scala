/*
 * Wraps each named consumed OData service document of the modules in a ConsumedODataService and
 * indexes the entities their models declare by entity name, both to the entity itself and to the
 * service that owns it.
 */
package com.dravivo.integration.data.internal

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.conf.Configuration
import com.dravivo.integration.data.odata.ConsumedODataService
import com.dravivo.integration.model.internal.IntegrationModelImpl
import com.dravivo.integration.model.microflow.ExpressionParser
import com.dravivo.integration.model.rest.{ModelConsumedODataService, ModelODataEntity}
import com.dravivo.model.projects.ModelModule

import scala.collection.JavaConverters._

class IntegrationDataModelImpl(
    modules: Iterable[ModelModule],
    configuration: Configuration,
    component: LocalComponent
) extends IntegrationModelImpl(modules, configuration) with IntegrationDataModel {

  /**
   * One parser is passed to every consumed service built below.
   */
  private val parser = new ExpressionParser(component)

  /**
   * Lazy, so services are built only on first use of either entity map; both maps read this one
   * result.
   */
  private lazy val consumedODataServices = documentNames[ModelConsumedODataService]
      .map {
        case (name, service) => name -> ConsumedODataService(service, configuration)(parser)
      }

  /**
   * Being a Map, an entity name declared by two services keeps only one entry.
   */
  override lazy val oDataEntities: Map[String, ModelODataEntity] = consumedODataServices
      .flatMap {
        case (_, service) => service.model.getEntities.asScala
            .map(entity => entity.getEntity -> entity)
      }

  /**
   * Same walk as above, but each entity name points to its declaring service.
   */
  override lazy val consumedODataServicesByEntity: Map[String, ConsumedODataService] = consumedODataServices
      .flatMap {
        case (_, service) => service.model.getEntities.asScala
            .map(entity => entity.getEntity -> service)
      }
}
