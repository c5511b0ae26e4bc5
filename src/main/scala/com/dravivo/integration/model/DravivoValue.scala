/*
 * Defines the common value wrapper and the factories that build it from runtime objects, basis
 * values or raw values with a data type. Objects and resolved identifiers become ObjectValue,
 * lists become ListValue, and anything else goes to PrimitiveValue's factory, which throws for
 * types it does not know. The implicit classes turn optional results back into Java objects.
 */
package com.dravivo.integration.model

import com.dravivo.basis.value.{
  BinaryValue => BasisBinaryValue,
  BooleanValue => BasisBooleanValue,
  DateTimeValue => BasisDateTimeValue,
  DecimalValue => BasisDecimalValue,
  EmptyValue => BasisEmptyValue,
  IdentifierValue => BasisIdentifierValue,
  ListValue => BasisListValue,
  LongValue => BasisLongValue,
  DravivoValue => BasisDravivoValue,
  ObjectValue => BasisObjectValue,
  StringValue => BasisStringValue,
}
import com.dravivo.systemwideinterfaces.core.{IDataType, IDravivoIdentifier, IDravivoObject}
import java.util

import scala.jdk.CollectionConverters._
import scala.util.Try

trait DravivoValue {
  def asJava: AnyRef
}

object DravivoValue {

  /**
   * The Option inside is unwrapped by RichOptionDravivoValue, so Success(None) yields null, while
   * a Failure rethrows its exception through get.
   */
  implicit final class RichTryOptionDravivoValue(val dravivoValue: Try[Option[DravivoValue]]) extends AnyVal {
    def asJava: AnyRef = dravivoValue.map(_.asJava).get
  }

  implicit final class RichOptionDravivoValue(val dravivoValue: Option[DravivoValue]) extends AnyVal {
    /**
     * None becomes null for Java callers.
     */
    def asJava: AnyRef = dravivoValue.map(_.asJava).orNull
  }

  /**
   * A null input gives None. In a list, only IDravivoObject elements are kept and every other
   * element is dropped without error.
   */
  def apply(value: Any): Option[DravivoValue] = Option(value) match {
    case Some(mxObject: IDravivoObject) => Some(ObjectValue(mxObject))
    case Some(mxObjects: util.List[_]) => Some(ListValue(
      mxObjects.asScala.view.collect { case mxObject: IDravivoObject => mxObject }.toList))
    // A null input is caught by the first Option, so it gives None. An identifier whose getObject
    // returns null also gives None rather than an ObjectValue.
    case Some(identifier: IDravivoIdentifier) => Option(identifier.getObject) map (ObjectValue(_))
    case _ => PrimitiveValue(value)
  }

  def ofBasisValue(basisValue: BasisDravivoValue): Option[DravivoValue] = basisValue match {
    case BasisEmptyValue => None
    case value: BasisObjectValue => Some(ObjectValue(value.value))
    // Unlike apply, this keeps every list element with no type filtering.
    case value: BasisListValue => Some(ListValue(value.value.asScala.toList))
    case value: BasisIdentifierValue => Option(value.value.getObject) map (ObjectValue(_))
    case value: BasisDateTimeValue => Some(DateValue(value.value))
    case value: BasisBooleanValue => Some(BooleanValue(value.value))
    case value: BasisLongValue => Some(LongValue(value.value))
    case value: BasisDecimalValue => Some(BigDecimalValue(value.value))
    case value: BasisBinaryValue => Some(BinaryValue(value.value))
    case value: BasisStringValue => Some(StringValue(value.value))
    // Any basis value kind not matched above throws UnsupportedOperationException.
    case _ => throw new UnsupportedOperationException(s"For value '$basisValue'")
  }

  def apply(value: Any, dataType: IDataType): Option[DravivoValue] = apply(value, dataType.getType)

  def apply(value: Any, dataType: IDataType.DataTypeEnum): Option[DravivoValue] = (dataType, Option(value)) match {
    // A string is read as Base64 only when the type is Binary. For example, (Binary, "QUJD") gives
    // Base64StringValue, while (String, "QUJD") or a stream with Binary takes the generic path.
    case (IDataType.DataTypeEnum.Binary, Some(b64: String)) => Some(Base64StringValue(b64))
    case _ => DravivoValue(value)
  }

}
