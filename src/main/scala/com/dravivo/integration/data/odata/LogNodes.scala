/*
 * Holds the logger node name used when consuming OData.
 */
package com.dravivo.integration.data.odata

object LogNodes {
  val ODataConsume = "ODataConsume"
}
