/*
 * An extractor for a parameter of the HTTP response type. It reuses a copy from the parameter
 * bundle if there is one, and otherwise supplies a new attribute-initialized local response
 * object. Other types yield None.
 */
package com.dravivo.integration.service.rest.microflowarguments

import com.dravivo.integration.model.{DravivoValue, ObjectValue}
import com.dravivo.integration.model.constants.SystemModuleConstants._

object HttpResponseArgument {
  def unapply(r: OperationMicroflowContext): Option[DravivoValue] =
    r.dataType.getObjectType match {
      case HTTP_RESPONSE =>
        r.parameterBundle
          .flatMap(_.copyHttpResponse(r.context, r.integration.core))
          .fold(Some(ObjectValue(r.integration.core.instantiateLocal(r.context, HTTP_RESPONSE, attributeInitialization = true))): Option[DravivoValue])(Some(_))
      case _ => None
    }
}
