/*
 * Holds one string key, latestHttpResponse, as a shared constant.
 */
package com.dravivo.integration.model.constants

object MicroflowActionConstants {
  val LATEST_HTTP_RESPONSE = "latestHttpResponse"
}
