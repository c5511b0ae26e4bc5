/*
 * Adds a lookup that lists a row's associated rows that belong to one entity.
 */
package com.dravivo.integration.util

import com.dravivo.datastorage.Row

object RowUtil {

  final implicit class RichRow(val row: Row) extends AnyVal {
    /**
     * A null association value, or any value that is not a List, gives an empty list.
     */
    def associatedObjects(association: String, associatedEntity: String): List[Row] = Option(row(association)) match {
      case Some(rows: List[Row]) => rows.filter(_.entityName == associatedEntity)
      case _ => List.empty
    }
  }

}
