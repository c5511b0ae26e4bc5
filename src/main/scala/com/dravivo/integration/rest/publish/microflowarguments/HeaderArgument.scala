/*
 * Supplies a header argument by reading the header named by the parameter. The header is parsed
 * when present, and the parameter's default is used otherwise, with the header-specific parameter
 * type and message wording defined here.
 */
package com.dravivo.integration.rest.publish.microflowarguments

import com.dravivo.basis.value.PrimitiveValue
import com.dravivo.integration.model.rest.ModelRestOperationParameterType
import com.dravivo.integration.rest.publish.RestOperationParameter
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest

import scala.util.{Success, Try}

class HeaderArgument(logger: ILogNode) extends PrimitiveArgument {
  override protected val parameterType = ModelRestOperationParameterType.HEADER

  override protected def defaultValueMessage(name: String, value: String): String = {
    s"The request does not have a '$name' header, using default value: $value"
  }

  implicit private val logNode: ILogNode = logger

  def getValue(parameter: RestOperationParameter, request: IMxRuntimeRequest): Try[Option[PrimitiveValue]] = {
    // The header lookup can return null, which Option turns into None.
    val header = Option(request.getHeader(parameter.name))

    header match {
      case Some(value) =>
        traceValue(parameter, ParseArgumentValue(Some(value), parameter, parameterType))
      // A missing header is not an error, so this branch always yields a Success holding the
      // default result.
      case None =>
        Success(defaultValue(parameter))
    }
  }
}
