/*
 * Caps the rows that a wrapped query handler returns, using a limit that is read again for every
 * query. Count-only queries and queries made while there is no limit go straight to the inner
 * handler. Any other query has its own limit clause lowered to the cap before the inner handler
 * runs. The result is then trimmed, and a warning is logged when the cap may have hidden rows.
 */
package com.dravivo.integration.data.odata

import java.time.{LocalDate, ZoneId}

import com.dravivo.basis.connectionbus.data.{DataQueryResult, DataTable}
import com.dravivo.basis.connectionbus.handler.DataSourceQueryHandler
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.query.expressions.{Alias, Count, Literal}
import com.dravivo.datastorage.query.plans.Limit
import com.dravivo.integration.data.internal.ODataLimit
import com.dravivo.logging.ILogNode

import scala.concurrent.duration.Deadline

/**
 * Holds the licence's row limit on every query of external entities: the limit is asked on each
 * query, a query asks for at most that many rows and gets no more. Count queries are not limited.
 */
class LimitedDataSourceQueryHandler(inner: DataSourceQueryHandler, limit: ODataLimit, timeZone: ZoneId, logger: ILogNode)
  extends DataSourceQueryHandler {

  override def name(): String = inner.name()

  override def handle(deadline: Option[Deadline], executionContext: ExecutionContext, queryDef: QueryDef): DataQueryResult =
    (limit(), queryDef.query.projections) match {
      // A query whose only projection is an aliased Count is passed through unchanged, and so is
      // any query made while limit() gives None.
      case (_, List(Alias(_: Count, _))) | (None, _) =>
        inner.handle(deadline, executionContext, queryDef)
      case (Some(max), _) =>
        // Only a literal Long or Int limit is read as the asked limit; any other limit clause
        // counts as absent and is replaced below.
        val asked = queryDef.query.limitClause.collect {
          case Limit(Literal(n: Long)) => n
          case Limit(Literal(n: Int)) => n.toLong
        }
        // Example with max 100: asking 50 gives top 50, asking 500 gives 100, and asking nothing
        // gives 100.
        val top = asked.fold(max)(math.min(_, max))
        val limited = queryDef.copy(query = queryDef.query.copy(limitClause = Some(Limit(Literal(top)))))
        val result = inner.handle(deadline, executionContext, limited)
        val table = result.result()
        // The warning fires only when the caller asked for more than max, or set no limit, and the
        // result reached max, which is when rows may have been cut off.
        if (asked.forall(_ > max) && table.getRowCount >= max)
          logger.warn(s"The result was limited to $max objects by the licence (${LocalDate.now(timeZone)}).")
        // If the inner handler still returned more than top rows, the extra rows are dropped here
        // and its totalCount is kept as it is.
        if (table.getRowCount <= top) result
        else new DataQueryResult(new DataTable(table.columns, table.rows.take(top.toInt)), result.totalCount)
    }
}
