/*
 * Count-query setting with doCount false, marking a query as uncounted.
 */
package com.dravivo.integration.data.odata

case object DoNotCount extends CountQuery {
  override val doCount: Boolean = false
}
