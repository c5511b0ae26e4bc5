/*
 * Shared steps for primitive microflow arguments read from a request. An implementation supplies
 * parameterType and the wording of the default-value message. It passes parse results through
 * traceValue and, when the request lacks the parameter, falls back to defaultValue.
 */
package com.dravivo.integration.rest.publish.microflowarguments

import com.dravivo.basis.value._
import com.dravivo.integration.model.rest.ModelRestOperationParameterType
import com.dravivo.integration.rest.publish._
import com.dravivo.integration.util.DravivoValueUtil.RichPrimitiveValue
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IDataType

import scala.util.{Failure, Success, Try}

trait PrimitiveArgument {

  protected val parameterType: ModelRestOperationParameterType

  protected def defaultValueMessage(name: String, value: String): String

  /**
   * Logs the outcome at trace level and returns value untouched, so it can wrap a parse call
   * inline.
   */
  protected def traceValue(parameter: RestOperationParameter,
                           value: Try[Option[PrimitiveValue]])
                          (implicit logger: ILogNode): Try[Option[PrimitiveValue]] = {
    if (logger.isTraceEnabled) {
      val valueMessage = value match {
        case Success(Some(v)) => s"value '${v.mkString}'"
        case Success(None) => "an empty value"
        case Failure(ex) => s"an invalid value: ${ex.getMessage}"
      }

      logger.trace(s"${parameterType.stringValue} parameter '${
        parameter.name
      }' (microflow parameter '${
        parameter.microflowParameterName
      }') has $valueMessage")
    }
    value
  }

  /**
   * Boolean parameters default to Some(BooleanValue(false)) and all others to None; the trace
   * message shows "false" or "empty" to match.
   */
  protected def defaultValue(parameter: RestOperationParameter)(implicit logger: ILogNode): Option[PrimitiveValue] = {
    if (logger.isTraceEnabled) {
      val defaultValueDisplay =
        if (parameter.dataType.getType == IDataType.DataTypeEnum.Boolean) "false"
        else "empty"
      logger.trace(defaultValueMessage(parameter.name, defaultValueDisplay))
    }
    if (parameter.dataType.getType == IDataType.DataTypeEnum.Boolean) {
      Some(BooleanValue(false))
    } else None
  }
}
