/*
 * Contract for rendering an HTTP error status and message.
 */
package com.dravivo.integration.rest

import java.io.Writer

trait RestRepresentation {

  def generateErrorRepresentation(httpStatusCode: Int, message: String, writer: Writer)

}
