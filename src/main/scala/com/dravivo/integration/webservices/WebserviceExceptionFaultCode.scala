/*
 * Holds the Server and Client fault code strings, equal to WebserviceException's constants.
 */
package com.dravivo.integration.webservices

object WebserviceExceptionFaultCode {
  val server = "Server"
  val client = "Client"
}
