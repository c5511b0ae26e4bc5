/*
 * Rewrites a parsed OData feed tree into local form: entry value properties get local attribute
 * names, link groups are rekeyed by association, and each entry gains an "ID" property. apply
 * first walks the whole tree to group entries by their entity. It then resolves each group's
 * remote primary keys to local identifiers with one remoteKeyMapping call per entity, and
 * transforms the tree using that entry-to-ID map. Non-entry tags pass through unchanged.
 */
package com.dravivo.integration.data.odata.transformer

import scala.language.postfixOps
import com.dravivo.basis.connectionbus.handler.{RemoteKeyMapping, KeyPart}
import com.dravivo.integration.data.internal.InternalIntegrationData
import com.dravivo.integration.data.odata.ODataEntity
import com.dravivo.integration.data.odata.reader._
import com.dravivo.systemwideinterfaces.core.{IDataType, IDravivoIdentifier}
import com.dravivo.util.paths.Paths
import scala.collection.immutable.VectorMap
import scala.collection.mutable

case class RemoteToLocalFeed(integrationData: InternalIntegrationData, remoteKeyMapping: RemoteKeyMapping,
                             rootODataEntity: ODataEntity) extends (Vector[FeedTag] => Vector[FeedTag]) {

  override def apply(feed: Vector[FeedTag]): Vector[FeedTag] = {
    // The ID map is built over the whole tree before any rewriting, because transform only looks
    // entries up in it.
    transform(feed, rootODataEntity, createIdMapping(feed))
  }

  private def transform(feed: Vector[FeedTag], entity: ODataEntity, idMapping: Map[FeedEntry, EntryKeyProperty]): Vector[FeedTag] = {
    feed map {
      // idMapping.get yields an Option, so an entry without a resolved ID gets no "ID" property
      // appended after its renamed properties.
      case entry @ FeedEntry(properties, linkEntries) => FeedEntry(
        transformProperties(properties, entity) ++ idMapping.get(entry),
        transformLinkEntries(linkEntries, entity, idMapping)
      )
      case other => other
    }
  }

  private def transformProperties(properties: Vector[EntryProperty], entity: ODataEntity): Vector[EntryProperty] = {
    val attributeNames: Map[String, String] = entity.attributes.view map {
      attribute =>
        attribute.name -> attribute.attribute
    } toMap

    // collect drops every property that is not a value property or not named by one of the
    // entity's attributes.
    properties collect {
      case EntryValueProperty(name, value) if attributeNames.contains(name) =>
        EntryValueProperty(Paths.getAttributeName(attributeNames(name)), value)
    }
  }

  private def transformLinkEntries(linkEntries: Map[String, Vector[FeedTag]], entity: ODataEntity,
                                   idMapping: Map[FeedEntry, EntryKeyProperty]) = {
    linkEntries map {
      case (navigationPropertyName, entries) =>
        // A navigation name the entity does not declare keeps its original key, and its entries
        // stay untransformed.
        entity.navigationProperties find (_.name == navigationPropertyName) match {
          case Some(navigationProperty) =>
            val childEntity = integrationData.model.oDataEntities(navigationProperty.otherSide.getQualifiedName)
            // Child entries reuse the same idMapping, since createIdMapping walked the children
            // with the same navigation lookup.
            navigationProperty.association -> transform(entries, childEntity, idMapping)
          case None =>
            navigationPropertyName -> entries
        }
    }
  }

  private def createIdMapping(feed: Vector[FeedTag]): Map[FeedEntry, EntryKeyProperty] = {
    // The insertion-ordered map keeps entities in first-seen order, and each Set collapses equal
    // entries into one.
    val entriesByEntity = mutable.LinkedHashMap[ODataEntity, Set[FeedEntry]]()

    foreachFeedEntry(feed, rootODataEntity) {
      (entity, entry) =>
        val existing = entriesByEntity.getOrElse(entity, Set[FeedEntry]())
        entriesByEntity += entity -> (existing + entry)
    }

    (Map[FeedEntry, EntryKeyProperty]() /: entriesByEntity) {
      case (result, (entity, entries)) =>
        // Assuming key parts will always map by name; the map keeps the key's order
        val keyParts: Map[String, IDataType] = entity.key.parts.view map {
          part => part.name -> part.dataType
        } to VectorMap

        val entryKeys = entries map {
          entry => entry -> extractKey(entry, keyParts)
        }

        val keys: Seq[Seq[KeyPart]] = entryKeys.view map (_._2) toSeq
        // IDs are paired with keys by position, so this call must return them in the order the
        // keys are passed.
        val ids: Seq[IDravivoIdentifier] = remoteKeyMapping.getDravivoIdFromPKs(entity.dataStorageGuid, keys)
        val idsByKey: Map[Seq[KeyPart], EntryKeyProperty] = keys.zip(ids).view map {
          // Equal keys from different entries collapse to one map entry, so those entries share
          // the same ID.
          case (key, id) => key -> EntryKeyProperty("ID", Some(id.toLong))
        } toMap

        val idsByEntry = entryKeys.view map {
          case (entry, key) => entry -> idsByKey(key)
        } toMap

        result ++ idsByEntry
    }
  }

  private def foreachFeedEntry(feed: Vector[FeedTag], entity: ODataEntity)(add: (ODataEntity, FeedEntry) => Unit): Unit = {
    feed foreach {
      case entry: FeedEntry =>
        add(entity, entry)

        entry.linkEntries foreach {
          case (navigationPropertyName, entries) =>
            for {
              // Iterating the Option skips undeclared navigation names, matching how
              // transformLinkEntries leaves them.
              navigationProperty <- entity.navigationProperties find (_.name == navigationPropertyName)
              childEntity = integrationData.model.oDataEntities(navigationProperty.otherSide.getQualifiedName)
            } {
              foreachFeedEntry(entries, childEntity)(add)
            }
        }
      case _ =>
    }
  }

  private def extractKey(entry: FeedEntry, keyParts: Map[String, IDataType]): RemoteKeyMapping.RemoteKey = {
    // Properties are sorted by key position. For key parts (A, B) and properties B, X, A, the
    // indices are 1, -1 and 0, which gives X, A, B. collect then keeps only A and B.
    entry.properties.sortBy(p => keyParts.keys.toSeq.indexOf(p.name)) collect {
      // Key properties without a value are skipped; parts follow the key's order.
      case EntryValueProperty(name, Some(value)) if keyParts contains name =>
        CreateKeyPart(keyParts(name), value)
    }
  }
}
