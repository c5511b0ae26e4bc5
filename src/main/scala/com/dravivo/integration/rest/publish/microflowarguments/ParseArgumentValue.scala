/*
 * Parses a raw request string into a primitive value of a given data type for a microflow
 * argument. The first overload takes the data type and name from a RestOperationParameter and
 * calls the second. The second delegates to DravivoValueUtil.fromString and rewraps parse errors
 * as ArgumentParseException, tagged with the parameter and its source.
 */
package com.dravivo.integration.rest.publish.microflowarguments

import java.time.format.DateTimeParseException

import com.dravivo.basis.value._
import com.dravivo.integration.model.rest.ModelRestOperationParameterType
import com.dravivo.integration.rest.publish._
import com.dravivo.integration.util.DravivoValueUtil
import com.dravivo.systemwideinterfaces.core.IDataType

import scala.util.{Failure, Try}

object ParseArgumentValue {

  def apply(stringValue: Option[String],
            parameter: RestOperationParameter,
            parameterType: ModelRestOperationParameterType): Try[Option[PrimitiveValue]] =
    apply(stringValue, parameter.dataType, parameter.name, parameterType)

  def apply(stringValue: Option[String],
            dataType: IDataType,
            parameterName: String,
            parameterType: ModelRestOperationParameterType): Try[Option[PrimitiveValue]] = {
    DravivoValueUtil.fromString(stringValue, dataType)
      .recoverWith {
        // Only these two exception types are rewrapped; any other failure passes through
        // unchanged. The message shows 'null' when stringValue is None.
        case ex@(_: IllegalArgumentException | _: DateTimeParseException) =>
          Failure(ArgumentParseException(s"'${stringValue.orNull}' is not a valid $dataType",
            parameterType, parameterName, Some(ex)))
      }
  }
}
