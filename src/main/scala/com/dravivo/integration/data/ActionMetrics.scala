/*
 * Counts OData consume events per entity and operation and per action name, using one tagged
 * counter per distinct key. Counters are created lazily on first use and reused from a Guava
 * loading cache keyed by the sealed CacheKey type. onObjectOperation and onActionCall each build a
 * key, the cache loader turns it into a metric name and a single tag, and the returned counter is
 * incremented.
 */
package com.dravivo.integration.data

import java.util.{Locale, UUID}

import com.google.common.cache.{CacheBuilder, CacheLoader, LoadingCache}
import com.dravivo.integration.data.ActionMetrics.{ObjectOperation, _}

class ActionMetrics(metrics: com.dravivo.metrics.InternalMetrics) {

  /**
   * Entries are created on the first get for a key; later calls with an equal key reuse the same
   * counter.
   */
  private lazy val cache: LoadingCache[CacheKey, com.dravivo.metrics.Counter] = CacheBuilder
    .newBuilder()
    .build(new CacheLoader[CacheKey, com.dravivo.metrics.Counter] {

      override def load(key: CacheKey): com.dravivo.metrics.Counter = key match {
        case ObjectOperation(entityId, op) =>
          // Locale.ROOT keeps upper-casing of the UUID string independent of the JVM default
          // locale, so one entity always gets the same tag value.
          createCounter(op.metricName, "entity", entityId.toString.toUpperCase(Locale.ROOT))
        case ActionCall(actionName) =>
          createCounter(actionMetric, "action", actionName)
      }
    })

  private def createCounter(name: String, tagName: String, tagValue: String): com.dravivo.metrics.Counter = {
    import com.dravivo.metrics.InternalMetrics.NameCheck.internalPrefixCheck
    metrics
      .createCounter(name)
      .withTag(tagName, tagValue)
      .build()
  }

  def onObjectOperation(entityId: UUID, operation: Operation): Unit = {
    cache.get(ObjectOperation(entityId, operation)).increment()
  }

  def onActionCall(actionName: String): Unit = {
    cache.get(ActionCall(actionName)).increment()
  }

}

object ActionMetrics {

  val actionMetric = "mx.odata.consume.actions"

  /**
   * Each operation carries its own metric name, so the entity counters are split by metric name
   * and tagged by entity.
   */
  sealed trait Operation { val metricName: String }
  case object Created extends Operation {
    val metricName = "mx.odata.consume.created"
  }
  case object Updated extends Operation {
    val metricName = "mx.odata.consume.updated"
  }
  case object Deleted extends Operation {
    val metricName = "mx.odata.consume.deleted"
  }

  sealed trait CacheKey
  case class ObjectOperation(entityId: UUID, operation: Operation) extends CacheKey
  case class ActionCall(name: String)                              extends CacheKey

}
