package com.dravivo.integration.data.odata

import com.dravivo.datastorage.model.Model
import com.dravivo.integration.data.odata.reader.{FeedTag, EntryProperty}

/**
 * Maps remote Id's into local Id's
 * @param entityIdentifierMap The identifier map in which the mapping should be maintained
 * @param entityType The type of entity for which the Id's are being transformed
 * @param keyName The name of the key
 */
class FeedIdentifierTransformer(entityIdentifierMap:EntityIdentifierMap, entityType: Model.ModelEntityType, keyName: String) {

  private def transformIdAndName(feedTag: FeedTag) : FeedTag =
    feedTag match {
      case e: reader.FeedEntry =>
        reader.FeedEntry(e.properties.map {
          // Only value properties named keyName that carry a value are rewritten; an absent value
          // or any other property passes through unchanged.
          case p: reader.EntryValueProperty if (keyName == p.name && p.value.isInstanceOf[Some[_]]) => {
            val value : String = p.value.get
            // toLong throws NumberFormatException when the remote key is not a decimal integer.
            entityIdentifierMap.register(entityType.name, value.toLong)

            //There is no need to keep the name anymore
            reader.EntryKeyProperty("ID", Some(entityIdentifierMap.local(value.toLong, entityType.name)))
          }
          case other => other
        })
      case other => other
    }

  def apply(feeds : Vector[FeedTag]) : Vector[FeedTag] = {
    feeds.map(transformIdAndName)
  }
}
