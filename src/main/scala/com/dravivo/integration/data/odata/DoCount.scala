/*
 * A CountQuery identified by a name whose doCount flag is fixed to true.
 */
package com.dravivo.integration.data.odata

final case class DoCount(name: String) extends CountQuery {
  override val doCount = true
}
