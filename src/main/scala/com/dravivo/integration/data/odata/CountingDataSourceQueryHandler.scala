/*
 * Wraps another query handler and counts retrieved rows per entity: each handle call is passed to
 * the inner handler unchanged, then the result's row count is added to the counter of the queried
 * entity type. Counters are built lazily on first use, one per OData entity in the integration
 * data model, keyed by its data storage guid and tagged with the upper-cased guid.
 */
package com.dravivo.integration.data.odata

import com.dravivo.basis.connectionbus.data.DataQueryResult
import com.dravivo.basis.connectionbus.handler.DataSourceQueryHandler
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.integration.data.internal.IntegrationDataModel
import com.dravivo.metrics.InternalMetrics.{Tagged, _}

import java.util.Locale
import scala.concurrent.duration.Deadline

/** Data source handler that counts every retrieved object per entity.
  */
class CountingDataSourceQueryHandler(inner: DataSourceQueryHandler,
                                     integrationDataModel: IntegrationDataModel,
                                     metrics: com.dravivo.metrics.InternalMetrics)
  extends DataSourceQueryHandler {

  override def name: String = inner.name()

  override def handle(deadline: Option[Deadline], executionContext: ExecutionContext, queryDef: QueryDef): DataQueryResult = {
    val result = inner.handle(deadline, executionContext, queryDef)
    val delta = result.result().getRowCount
    // Joins, multi-table and non-select queries give None, so their rows are not counted; unmapped
    // entity types are also skipped.
    FindEntityType(queryDef).foreach(publishMetric(_, delta))
    result
  }

  private def publishMetric(entityType: ModelEntityType, count: Long): Unit = {
    entityMetrics.get(entityType.id()).foreach(_.increment(count))
  }

  /**
   * When two entities share a guid, toMap keeps only the last counter.
   */
  private lazy val entityMetrics = integrationDataModel.oDataEntitiesByEntityTypeName
    .values
    .map(oDataEntity => {
      val counter = metrics.createCounter("mx.odata.retrieve")
        .withTag("entity", oDataEntity.dataStorageGuid.toString.toUpperCase(Locale.ROOT))
        .build()
      (oDataEntity.dataStorageGuid, counter)
    })
    .toMap
}
