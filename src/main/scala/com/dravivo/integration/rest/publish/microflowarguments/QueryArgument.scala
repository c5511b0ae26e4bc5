/*
 * Reads a query-string parameter from the request and turns it into a primitive microflow
 * argument, using the PrimitiveArgument steps for tracing and defaults.
 */
package com.dravivo.integration.rest.publish.microflowarguments

import com.dravivo.basis.value._
import com.dravivo.integration.model.rest.ModelRestOperationParameterType
import com.dravivo.integration.rest.publish._
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest

import scala.util.{Success, Try}

class QueryArgument(logger: ILogNode) extends PrimitiveArgument {

  protected val parameterType = ModelRestOperationParameterType.QUERY

  protected def defaultValueMessage(name: String, value: String) =
    s"The query string does not contain parameter '$name', using default value: $value"

  /**
   * Implicit so that traceValue and defaultValue pick up this logger.
   */
  private implicit val logNode: ILogNode = logger

  def getValue(parameter: RestOperationParameter,
               request: IMxRuntimeRequest): Try[Option[PrimitiveValue]] = {
    // A null from getParameter means the parameter is absent and gives Success of the default. A
    // present value is parsed and traced, and a parse Failure is returned as is.
    Option(request.getParameter(parameter.name))
      .map { v =>
        traceValue(parameter,
          ParseArgumentValue(Some(v), parameter, parameterType))
      }
      .getOrElse(Success(defaultValue(parameter)))
  }

}
