/*
 * Defines scalar values that render to text, plus factories that build them from Java objects or
 * parse them from strings for a data type. Subclasses supply mkString; the stream, byte, trace,
 * rounding and mapping forms all default to that text. Converting to another data type formats the
 * value and re-parses the string.
 */
package com.dravivo.integration.model

import java.io.InputStream
import java.util.Date

import scala.util.{Success, Try}
import scala.math.BigDecimal.RoundingMode
import RoundingMode.RoundingMode
import org.apache.xmlbeans.XmlCalendar

import com.dravivo.integration.model.mappings.ModelValueMappingElement
import com.dravivo.integration.model.microflows.ModelWebServiceOperationParameterMapping
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.shared.util.DateUtils
import com.dravivo.systemwideinterfaces.core.IDataType
import com.dravivo.util.timezone.TimeZoneUtil

trait PrimitiveValue extends DravivoValue {

  def mkString: String

  def mkInputStream: InputStream = mkString.toInputStream

  def mkByteArray: Array[Byte] = mkString.toByteArray

  def traceString: String = mkString

  def mkString(roundingMode: RoundingMode): String = mkString

  def mkString(parameterMapping: ModelWebServiceOperationParameterMapping, roundingMode: RoundingMode): String = mkString

  def mkString(valueMapping: ModelValueMappingElement, roundingMode: RoundingMode): String = mkString

  /**
   * Conversion goes through text: for example, IntValue(5) becomes "5", which is then parsed by
   * the target type's rules.
   */
  def to(dataType: IDataType): Try[Option[PrimitiveValue]] = {
    PrimitiveValue.fromString(Some(mkString), dataType)
  }

}

object PrimitiveValue {

  implicit final class RichOptionPrimitiveValue(val primitiveValue: Option[PrimitiveValue]) extends AnyVal {

    /**
     * An existing BinaryValue is returned as is, keeping its stream; any other value becomes a
     * stream of its text.
     */
    def toBinaryValue: Option[BinaryValue] = primitiveValue map {
      case value: BinaryValue => value
      case value => BinaryValue(value.mkInputStream)
    }

    def to(dataType: IDataType): Try[Option[PrimitiveValue]] = primitiveValue match {
      case None => Success(None)
      case Some(value) => value.to(dataType)
    }

  }

  /**
   * Null gives None. Both Scala and Java BigDecimal become BigDecimalValue, while types not
   * listed, such as Short, throw UnsupportedOperationException.
   */
  def apply(value: Any): Option[PrimitiveValue] = Option(value) map {
    case value: Date => DateValue(value)
    case value: java.lang.Boolean => BooleanValue(value)
    case value: Integer => IntValue(value)
    case value: java.lang.Long => LongValue(value)
    case value: java.lang.Float => FloatValue(value)
    case value: java.lang.Double => DoubleValue(value)
    case value: java.math.BigDecimal => BigDecimalValue(value)
    case value: BigDecimal => BigDecimalValue(value)
    case value: InputStream => BinaryValue(value)
    case value: String => StringValue(value)
    case _ => throw new UnsupportedOperationException(s"For value '$value'")
  }

  /**
   * String values are kept as given, but datetime and every other type are trimmed first. Parse
   * errors, including unsupported result types from apply, end up as a Failure.
   */
  def fromString(string: Option[String], dataType: IDataType): Try[Option[PrimitiveValue]] = string match {
    case Some(value) =>
      def trimmedString(value: String): String = value.trim

      dataType.getType match {
        case IDataType.DataTypeEnum.Datetime => parseDate(trimmedString(value))
        case IDataType.DataTypeEnum.String => Success(Some(StringValue(value)))
        case _ => Try(PrimitiveValue(dataType.parseValueFromString(trimmedString(value))))
      }
    case None => Success(None)
  }

  /**
   * The input is already trimmed, so whitespace-only text is empty and gives Success(None).
   */
  private def parseDate(date: String): Try[Option[DateValue]] = {
    if (date.isNullOrEmpty) {
      Success(None)
    } else {
      // An XML date-time is tried first, in UTC. Only an IllegalArgumentException triggers the
      // DateUtils fallback, whose null result gives None; other exceptions stay a Failure.
      Try[Option[DateValue]] {
        val xmlCalendar = new XmlCalendar(date)
        xmlCalendar.setTimeZone(TimeZoneUtil.getUTCTimeZone)
        Some(DateValue(xmlCalendar.getTime))
      } recoverWith {
        case _: IllegalArgumentException =>
          Try(Option(DateUtils.parseDate(date)) map (DateValue(_)))
      }
    }
  }

}
