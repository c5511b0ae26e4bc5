/*
 * Fills a primitive microflow argument from the query-string parameter named after the operation
 * parameter, parsing it to the microflow parameter's data type.
 */
package com.dravivo.integration.service.rest.microflowarguments

import com.dravivo.integration.model.rest.ModelRestOperationParameterType
import com.dravivo.integration.model.PrimitiveValue

import scala.util.{Success, Try}

object QueryArgument extends PrimitiveArgument {
  protected val parameterType = ModelRestOperationParameterType.QUERY
  protected def defaultValueMessage(name: String, value: String) = s"The query string does not contain parameter '$name', using default value: $value"
  protected def getValue(r: OperationMicroflowContext): Try[Option[PrimitiveValue]] = {
    // Option turns a null from getParameter into None. An absent parameter yields Success with the
    // default and never a Failure.
    Option(r.request.getParameter(r.operationParameterName)) match {
      case None =>
        Success(defaultValue(r))
      case Some(v) =>
        traceValue(r, ParseArgumentValue(v, r.dataType, parameterType))
    }
  }
}
