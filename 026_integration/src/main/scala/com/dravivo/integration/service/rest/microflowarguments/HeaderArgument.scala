/*
 * Supplies a primitive microflow argument from the request header named after the operation
 * parameter, plugging header-specific pieces into PrimitiveArgument.
 */
package com.dravivo.integration.service.rest.microflowarguments

import com.dravivo.integration.model.PrimitiveValue
import com.dravivo.integration.model.rest.ModelRestOperationParameterType._

import scala.util.{Success, Try}

object HeaderArgument extends PrimitiveArgument {
  protected val parameterType = HEADER

  protected def defaultValueMessage(name: String, value: String): String =
    s"The request does not have a '$name' header, using default value: $value"

  protected def getValue(r: OperationMicroflowContext): Try[Option[PrimitiveValue]] = {
    import r._
    // getHeader returns null when the header is absent. Wrapping it in Option sends that case to
    // the default value, while a present header is parsed and traced.
    Option(r.request.getHeader(operationParameterName)) match {
      case Some(value) => traceValue(r, ParseArgumentValue(value, dataType, parameterType))
      case None => Success(defaultValue(r))
    }
  }
}
