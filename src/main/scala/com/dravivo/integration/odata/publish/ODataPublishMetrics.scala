/*
 * Counts each create, update or delete of an object through a published OData service as one
 * increment, tagged by entity; each sealed Operation object carries the name of its counter.
 */
package com.dravivo.integration.odata.publish

import java.util.{Locale, UUID}

import com.dravivo.integration.odata.publish.ODataPublishMetrics._
import com.dravivo.metrics.InternalMetrics

/** Counts the objects that published OData services create, update and delete, by entity. */
class ODataPublishMetrics(metrics: InternalMetrics) {
  def onObjectOperation(entityId: UUID, operation: Operation): Unit =
    // The entity tag is the UUID in upper case under the root locale, so the tag does not change
    // with the JVM's default locale.
    metrics.increment(operation.metricName, Map("entity" -> entityId.toString.toUpperCase(Locale.ROOT)))
}

object ODataPublishMetrics {
  sealed trait Operation { val metricName: String }

  case object Created extends Operation {
    val metricName = "mx.odata.publish.created"
  }

  case object Updated extends Operation {
    val metricName = "mx.odata.publish.updated"
  }

  case object Deleted extends Operation {
    val metricName = "mx.odata.publish.deleted"
  }
}
