/*
 * Extractor that matches a microflow result with no value and answers it with a value response
 * from any attached HTTP response.
 */
package com.dravivo.integration.rest.publish.microflowresulthandling

import com.dravivo.integration.rest.publish.ResponseType

import scala.language.postfixOps

object EmptyMicroflowResultHandler extends RestMicroflowResultHandler {

  def unapply(r: MicroflowExecutionResult): Option[ResponseType] = r.value match {
    case None => Some(getValueResponse(None, r httpResponse))
    case _ => None
  }

}
