/*
 * Indexes every module's consumed OData service documents by the entity names each lists, so
 * callers can find the service for an entity.
 */
package com.dravivo.integration.data.odata

import com.dravivo.integration.data.internal.InternalIntegrationData
import com.dravivo.integration.model.rest.ModelConsumedODataService

import scala.collection.JavaConverters._
import scala.collection.breakOut

case class ProjectODataServices(internalIntegrationData: InternalIntegrationData) {
  // Maps each entity name to the consumed OData service that exposes it
  lazy val servicePerEntity: Map[String, ConsumedODataService] =
    // Built once, on first access, from the store's modules; if two services list one entity,
    // breakOut's insertion order lets the later one win.
    internalIntegrationData
      .store
      .getModules
      .asScala
      .flatMap(m => m.getDocuments(classOf[ModelConsumedODataService]).asScala)
      .flatMap(s => {
          // One instance per document, shared by all of that document's entity entries.
          val service: ConsumedODataService = new ConsumedODataService(s, internalIntegrationData.configuration)
          for {
            entity <- s.getEntities.asScala
          } yield entity.getEntity -> service
        }
      )(breakOut)

  /**
   * None when no service lists the entity.
   */
  def getService(entity: String): Option[ConsumedODataService] = {
    servicePerEntity.get(entity)
  }
}
