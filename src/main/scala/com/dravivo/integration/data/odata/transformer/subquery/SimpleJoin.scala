/*
 * One join step between two entity names, made through the given association.
 */
package com.dravivo.integration.data.odata.transformer.subquery

final private[subquery] case class SimpleJoin(
  from: String,
  to: String,
  by: Association
)
