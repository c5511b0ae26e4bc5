/*
 * Base for extractors that turn one REST operation parameter into a primitive microflow argument.
 * unapply matches only when the context's operation parameter has this extractor's parameter type,
 * then hands off to the implementer's getValue. getValue reads the request, and traceValue and
 * defaultValue supply shared trace logging and the fallback for absent values.
 */
package com.dravivo.integration.service.rest.microflowarguments

import com.dravivo.integration.model.rest.ModelRestOperationParameterType
import com.dravivo.integration.model.{BooleanValue, PrimitiveValue}
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum

import scala.util.{Failure, Success, Try}

trait PrimitiveArgument {
  protected val parameterType: ModelRestOperationParameterType

  protected def defaultValueMessage(name: String, value: String): String

  protected def getValue(r: OperationMicroflowContext): Try[Option[PrimitiveValue]]

  /**
   * None when there is no operation parameter or its type differs, so a pattern match moves on to
   * the next extractor; a parse Failure is still wrapped in Some and so ends the match.
   */
  def unapply(r: OperationMicroflowContext): Option[Try[Option[PrimitiveValue]]] =
    if (r.operationParameter.exists(_.getParameterType == parameterType)) Some(getValue(r)) else None

  protected def traceValue(r: OperationMicroflowContext, value: Try[Option[PrimitiveValue]]): Try[Option[PrimitiveValue]] = {
    if (r.logger.isTraceEnabled()) {
      val valueMessage = value match {
        case Success(Some(v)) => "value '" + v.mkString + "'"
        case Success(None) => "an empty value"
        case Failure(ex) => s"an invalid value: ${ex.getMessage}"
      }
      r.logger.trace(s"${parameterType.stringValue} parameter '${r.operationParameterName}' " +
        s"(microflow parameter '${r.microflowParameterName}') has $valueMessage")
    }
    // Returned unchanged so implementers can wrap their parse result inline.
    value
  }

  /**
   * A Boolean parameter missing from the request becomes BooleanValue(false); every other type
   * becomes None.
   */
  protected def defaultValue(r: OperationMicroflowContext): Option[PrimitiveValue] = {
    if (r.logger.isTraceEnabled) {
      val defaultValueDisplay = r.dataType.getType match {
        case DataTypeEnum.Boolean => "false"
        case _ => "empty"
      }
      r.logger.trace(defaultValueMessage(r.operationParameterName, defaultValueDisplay))
    }
    r.dataType.getType match {
      case DataTypeEnum.Boolean =>
        Some(BooleanValue(false))
      case _ =>
        None
    }
  }
}
