/*
 * Turns a resource's entity plus attribute/operator/value triples into an XPath selection, and
 * keeps sorting, limit and offset for the caller. Subclasses change the final XPath or whether one
 * row is expected.
 */
package com.dravivo.integration.rest.query

import com.dravivo.datastorage.QueryBuilder.SortDirection
import com.dravivo.datastorage.QueryBuilder.SortColumn
import com.dravivo.integration.model.integration.{ModelPublishedRestResource, ModelPublishedRestServiceBase}

object DataQuery {
  type Constraint = (String, String, String)
  type Sorting = (String, SortDirection)
}

abstract class DataQuery(override val service: ModelPublishedRestServiceBase,
                 val resource: ModelPublishedRestResource,
                 constraints: List[DataQuery.Constraint] = List.empty,
                 sorting: List[DataQuery.Sorting] = List.empty,
                 val limit: Long,
                 val offset: Long) extends RestQuery(service) {

  def getXpathQuery: String = {
    val xpathConstraints = toXpathConstraints(constraints)
    s"//${resource.getEntity}$xpathConstraints"
  }

  private def toXpathConstraints(constraints: List[DataQuery.Constraint]): String = {
    if (constraints.isEmpty) {
      ""
    }
    else {
      // Each triple becomes its own predicate, value in single quotes, chained by mkString.
      // Example: (status, =, open) and (name, !=, a'b) give [status='open'][name!='a''b'].
      s"""[${constraints.map({ case (attribute, operator, value) => s"""$attribute$operator'${escapeStringLiteral(value)}'""" }).mkString("][")}]"""
    }
  }

  private def escapeStringLiteral(value: String): String = {
    // A quote is doubled because the value sits in a single-quoted XPath literal. Null is returned
    // unchanged.
    if (value == null) value else value.replace("'", "''")
  }

  def getSorting: List[SortColumn] = {
    sorting.map({ case (name, direction) => new SortColumn(name, direction) })
  }

  /**
   * Any constraint on the attribute named id marks the query as single-row, whatever its operator
   * or value.
   */
  def isSingleResult: Boolean = {
    constraints.exists(_._1 == "id")
  }
}
