/*
 * Adds the app's consumed OData services and their external entities to the integration model. The
 * services are read from the store's modules when first needed. The lookups by entity type are
 * then derived from that service map. Every map is lazy, so nothing is built until it is first
 * used.
 */
package com.dravivo.integration.data.internal

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.conf.Configuration
import com.dravivo.integration.data.odata.{ConsumedODataService, ODataEntity, RemoteEntitiesFromModel}
import com.dravivo.integration.model.internal.IntegrationModelImpl
import com.dravivo.integration.model.microflow.ExpressionParser
import com.dravivo.integration.model.rest.ModelConsumedODataService

import scala.jdk.CollectionConverters._

/**
 * The integration model with the consumed OData services of the app and their external entities.
 */
class IntegrationDataModelImpl(configuration: Configuration, component: LocalComponent)
  extends IntegrationModelImpl(component.store().getModules.asScala, configuration) with IntegrationDataModel {

  private val parser = new ExpressionParser(component)

  /**
   * Being lazy, this is built only when the first service needs it, and it is shared by every
   * service.
   */
  private lazy val remoteEntities = new RemoteEntitiesFromModel(component.store())

  /**
   * Services are keyed by qualified name; if two have the same name, toMap keeps the last one.
   */
  override lazy val oDataServicesByName: Map[String, ConsumedODataService] =
    component.store().getModules.asScala.toSeq.flatMap(_.documentsOf[ModelConsumedODataService])
      .map(s => s.getQualifiedName -> ConsumedODataService(s, remoteEntities, configuration, parser, component))
      .toMap

  /**
   * Iterating over a Map yields a Map, so an entity type claimed by two services keeps whichever
   * comes last.
   */
  override lazy val oDataServicesByEntityTypeName: Map[String, ConsumedODataService] =
    for ((_, service) <- oDataServicesByName; entity <- service.oDataEntities) yield entity.entity -> service

  override lazy val oDataEntitiesByEntityTypeName: Map[String, ODataEntity] =
    oDataServicesByName.values.flatMap(_.oDataEntities).map(e => e.entity -> e).toMap

  /**
   * This is the same map as the one keyed by entity type name.
   */
  override lazy val oDataEntities: Map[String, ODataEntity] = oDataEntitiesByEntityTypeName
}
