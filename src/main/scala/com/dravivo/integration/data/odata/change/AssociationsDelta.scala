/*
 * Describes one association change: adding or removing a single ResourceKey.
 */
package com.dravivo.integration.data.odata.change

import com.dravivo.integration.model.odata.ResourceKey

/**
 * Being sealed, pattern matches over Add and Remove get exhaustiveness checks.
 */
sealed trait AssociationsDelta

object AssociationsDelta {
  case class Add(key: ResourceKey) extends AssociationsDelta
  case class Remove(key: ResourceKey) extends AssociationsDelta
}
