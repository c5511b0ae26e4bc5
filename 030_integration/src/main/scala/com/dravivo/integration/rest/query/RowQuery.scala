/*
 * Plain row query that keeps DataQuery's XPath and single-row rule. Its defaults let callers omit
 * constraints, sorting, limit and offset.
 */
package com.dravivo.integration.rest.query

import com.dravivo.datastorage.QueryBuilder.SortDirection
import com.dravivo.integration.model.integration.{ModelPublishedRestResource, ModelPublishedRestServiceBase}

object RowQuery {
  type Constraint = (String, String, String)
  type Sorting = (String, SortDirection)
}

class RowQuery(service: ModelPublishedRestServiceBase,
                 resource: ModelPublishedRestResource,
                 constraints: List[RowQuery.Constraint] = List.empty,
                 sorting: List[RowQuery.Sorting] = List.empty,
                 limit: Long = -1L,
                 offset: Long = -1L) extends DataQuery(service, resource, constraints, sorting, limit, offset) {

  /**
   * Delegates unchanged, so the selection is the bare //entity[...] path with no count wrapper.
   */
  override def getXpathQuery: String = super.getXpathQuery

  /**
   * True only when a constraint targets id, unlike CountQuery, which is always single.
   */
  override def isSingleResult: Boolean = super.isSingleResult
}
