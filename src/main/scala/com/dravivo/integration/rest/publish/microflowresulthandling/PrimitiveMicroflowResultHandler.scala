/*
 * Turns a result whose value is a primitive into a value response; any other value, or no value,
 * yields None.
 */
package com.dravivo.integration.rest.publish.microflowresulthandling

import com.dravivo.basis.value.PrimitiveValue
import com.dravivo.integration.rest.publish.ResponseType

object PrimitiveMicroflowResultHandler extends RestMicroflowResultHandler {
  def unapply(r: MicroflowExecutionResult): Option[ResponseType] = {
    r.value.collect({
      case p: PrimitiveValue => getValueResponse(Some(p), r.httpResponse)
    })
  }
}
