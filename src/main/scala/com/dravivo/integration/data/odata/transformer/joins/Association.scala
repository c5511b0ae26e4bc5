/*
 * Marker trait for join associations, each carrying only a name.
 */
package com.dravivo.integration.data.odata.transformer.joins

private [joins] trait Association {
  val name : String
}
