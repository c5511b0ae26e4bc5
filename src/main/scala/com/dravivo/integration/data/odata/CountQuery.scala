/*
 * Marks whether a query also asks for a row count.
 */
package com.dravivo.integration.data.odata

trait CountQuery {
  val doCount: Boolean
}
