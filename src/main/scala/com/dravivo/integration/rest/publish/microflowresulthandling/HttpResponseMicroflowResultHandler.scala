/*
 * Extractor for microflow results typed as the system HTTP response object, which wrap the object,
 * context and integration in an HttpResponse and return it as a value response.
 */
package com.dravivo.integration.rest.publish.microflowresulthandling

import com.dravivo.basis.value.ObjectValue
import com.dravivo.integration.model.constants.SystemModuleConstants
import com.dravivo.integration.rest.publish.ResponseType
import com.dravivo.integration.rest.publish.HttpResponse
import com.dravivo.modules.microflowengine.MicroflowException

object HttpResponseMicroflowResultHandler extends RestMicroflowResultHandler {

  def unapply(r: MicroflowExecutionResult) : Option[ResponseType] = r.dataType.getObjectType match {
    case SystemModuleConstants.HTTP_RESPONSE => r.value match {
      case Some(obj: ObjectValue) => Some(getValueResponse(HttpResponse(obj.value, r.context, r.integration)))
      // An empty value is an error here, whereas the empty-result handler answers it.
      case None => throw new MicroflowException(r.context, "System.HttpResponse was 'empty'")
      // Values of other kinds are not handled and yield None.
      case _ => None
    }
    case _ => None
  }

}
