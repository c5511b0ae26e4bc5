/*
 * Builds a count query by wrapping the normal data XPath in count(...), which yields one number.
 */
package com.dravivo.integration.rest.query

import com.dravivo.datastorage.QueryBuilder.SortDirection
import com.dravivo.integration.model.integration.{ModelPublishedRestResource, ModelPublishedRestServiceBase}

object CountQuery {
  type Constraint = (String, String, String)
  type Sorting = (String, SortDirection)
}

class CountQuery(service: ModelPublishedRestServiceBase,
                 resource: ModelPublishedRestResource,
                 constraints: List[CountQuery.Constraint] = List.empty,
                 sorting: List[CountQuery.Sorting] = List.empty,
                 limit: Long = -1L,
                 offset: Long = -1L) extends DataQuery(service, resource, constraints, sorting, limit, offset) {

  /**
   * Example: for entity Order with constraint (status, =, open), super gives
   * //Order[status='open'], and this returns count(//Order[status='open']).
   */
  override def getXpathQuery: String = {
    "count(" + super.getXpathQuery + ")"
  }

  /**
   * A count is one value no matter what constraints are set, so this ignores the id rule in
   * DataQuery.
   */
  override def isSingleResult: Boolean = true
}
