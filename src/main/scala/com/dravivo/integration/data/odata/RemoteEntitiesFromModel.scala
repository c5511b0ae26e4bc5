/*
 * Indexes the store's remote OData entities and associations once, at construction, into two
 * lookup maps: entities keyed by source document and navigation properties keyed by the qualified
 * name of the owning entity. Both finders only read these maps, so later changes to the store are
 * not seen.
 */
package com.dravivo.integration.data.odata

import com.dravivo.integration.model.rest.{ModelODataRemoteAssociationSource, ModelODataRemoteEntitySource}
import com.dravivo.integration.util.CastExtensions.SafeCast
import com.dravivo.model.domainmodels.{ModelAssociation, ModelEntity}
import com.dravivo.modelstorage.ComponentModelStore

class RemoteEntitiesFromModel(store: ComponentModelStore) extends RemoteEntities {

  /**
   * Entities whose source is not an OData remote entity source are left out.
   */
  private val entitiesPerODataService: Map[String, Vector[(ModelEntity, ModelODataRemoteEntitySource)]] = {
    val entities = for {
      entity <- store.entities.values
      source <- entity.getSource.as[ModelODataRemoteEntitySource]
    } yield (entity, source)
    entities.groupBy(_._2.sourceDocument)
      .map {
        case (sourceDocument, values) => (sourceDocument, values.toVector)
      }
  }

  /**
   * Each remote association gives two entries, one keyed by the parent's name and one by the
   * child's, so an association from entity A to itself gives A two properties.
   */
  private val entityNavigationProperties: Map[String, Vector[ODataNavigationProperty]] = {
    val navigationProperties = for {
      association <- store.associations.values
      source <- association.source.as[ModelODataRemoteAssociationSource].toList
      (entityName, thisSideIsParent, navigationProperty) <- List(
        (association.parent.getQualifiedName, true, source.remoteParentNavigationProperty),
        (association.child.getQualifiedName, false, source.remoteChildNavigationProperty)
      )
    } yield {
      val otherSide = if (thisSideIsParent) association.child else association.parent
      entityName -> new ODataNavigationProperty(
        navigationProperty,
        association.qualifiedName,
        thisSideIsParent,
        otherSide,
        DataMemberCapabilties(source, thisSideIsParent)
      )
    }
    navigationProperties.toVector.groupMap(_._1)(_._2)
  }

  override def findEntities(sourceDocument: String): Vector[(ModelEntity, ModelODataRemoteEntitySource)] = {
    // An unknown document gives an empty vector rather than failing.
    entitiesPerODataService.getOrElse(sourceDocument, Vector())
  }

  override def findNavigationProperties(entityName: String): Vector[ODataNavigationProperty] = {
    entityNavigationProperties.getOrElse(entityName, Vector())
  }

}
