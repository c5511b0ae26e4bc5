package com.dravivo.integration.data.odata

import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.query.plans.{From, Select}
import com.dravivo.datastorage.query.resolved.ResolvedTable

/** Inspects a datastorage query, and finds the entity type if it is a select from a single entity.
  */
object FindEntityType {
  def apply(queryDef: QueryDef): Option[Model.ModelEntityType] = queryDef.query match {
    case Select.WithFrom(from: From) =>
      from.relations match {
        // Exactly one relation that is a resolved table gives the entity. Several relations or any
        // other relation kind give None.
        case List(relation: ResolvedTable) =>
          Some(relation.entityType)
        case _ => None
      }
    case _ => None
  }
}
