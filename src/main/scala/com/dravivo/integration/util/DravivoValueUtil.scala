/*
 * Bridges DravivoValue wrappers to plain Java objects and strings through implicit extension
 * classes, and parses strings back into typed primitive values. The Try and Option wrappers are
 * opened one layer at a time: get opens the Try, the Option layer turns None into null, and
 * primitives are converted last by RichPrimitiveValue. The to method converts types by going out
 * through mkString and back in through fromString, so both must agree on each type's text form.
 * Date-times are formatted and set in UTC.
 */
package com.dravivo.integration.util

import com.dravivo.basis.value._
import com.dravivo.integration.model.DateFormat
import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType
import com.dravivo.integration.util.InputStreamUtil.RichInputStream
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.shared.util.DateUtils
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IDataType
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum
import com.dravivo.util.timezone.TimeZoneUtil
import org.apache.xmlbeans.XmlCalendar

import scala.math.BigDecimal.RoundingMode
import scala.util.{Success, Try}

object DravivoValueUtil {

  final implicit class RichTryOptionDravivoValue(val dravivoValue: Try[Option[DravivoValue]]) extends AnyVal {

    def javaValue: AnyRef =
      // get rethrows a stored failure; the Option result is then unwrapped by
      // RichOptionDravivoValue, so None becomes null.
      dravivoValue.map(_.javaValue).get

    def javaValue(dataType: DataTypeEnum): AnyRef =
      dravivoValue.map(_.javaValue(dataType)).get
  }

  final implicit class RichOptionDravivoValue(val dravivoValue: Option[DravivoValue]) extends AnyVal {

    def javaValue: AnyRef =
      dravivoValue.map(_.get).orNull

    def javaValue(dataType: DataTypeEnum): AnyRef = {
      // Only primitive values are converted to the requested type; other values are returned as
      // get gives them.
      dravivoValue.map {
        case value: PrimitiveValue => value.javaValue(dataType)
        case value                 => value.get
      }.orNull
    }
  }

  final implicit class RichDravivoValue(val value: DravivoValue) extends AnyVal {

    /**
      * Simple wrapper around collect since empty values need special care.
      */
    def collect[B](pf: PartialFunction[DravivoValue, B]): Option[B] =
      // DravivoValue.empty is never passed to pf, even when pf would match it, so it always yields
      // None.
      if (value == DravivoValue.empty) None
      else pf.lift(value)
  }

  final implicit class RichPrimitiveValue(val value: PrimitiveValue) extends AnyVal {

    def javaValue(dataType: DataTypeEnum): AnyRef = {
      (dataType, value) match {
        // A binary target given a StringValue treats the text as Base64 and decodes it into a
        // stream rather than converting it with get.
        case (DataTypeEnum.Binary, value: StringValue) =>
          value.value.toDecodedBase64Stream
        case _ =>
          value.get(dataType)
      }
    }

    def mkString: String = value match {
      // Decimals are formatted with HALF_EVEN rounding; date-times use the default DATETIME format
      // in UTC through formatDateTime.
      case decimal: DecimalValue   => NumericFormatter.formatDecimal(decimal.value, -1, -1, RoundingMode.HALF_EVEN)
      case dateTime: DateTimeValue => formatDateTime(dateTime)
      case boolean: BooleanValue   => String.valueOf(boolean.value)
      case long: LongValue         => NumericFormatter.formatLong(long.value)
      case binary: BinaryValue     => binary.value.toBase64String
      case string: StringValue     => string.value
      case _                       => value.stringValue
    }

    def to(dataType: IDataType): Try[Option[PrimitiveValue]] =
      // Converts by round-tripping through text: the value is rendered with mkString and reparsed
      // for the target type, so a parse error in fromString comes back as a Failure.
      fromString(Some(value.mkString), dataType)
  }

  def fromString(string: Option[String], dataType: IDataType): Try[Option[PrimitiveValue]] = {
    string match {
      case None => Success(None)
      case Some(value) =>
        dataType.getType match {
          case DataTypeEnum.String =>
            // String values keep their whitespace, while the other branches trim first; Option
            // turns a null inside Some into None.
            Success(Option(value).map(StringValue.of))
          case DataTypeEnum.Datetime =>
            parseDateTime(value.trim)
          case _ =>
            Try(PrimitiveValue(dataType.parseValueFromString(value.trim)))
        }
    }
  }

  def parseDateTime(date: String): Try[Option[DateTimeValue]] = {
    if (date.isNullOrEmpty)
      Success(None)
    else
      Try {
        val xmlCalendar = new XmlCalendar(date)
        xmlCalendar.setTimeZone(TimeZoneUtil.utcTimeZone())
        Some(DateTimeValue.of(xmlCalendar.getTime))
      } recoverWith {
        case _: IllegalArgumentException =>
          Try(
            Option(DateUtils.parseDate(date))
              .map(DateTimeValue.of))
      }
  }

  def formatDateTime(date: DateTimeValue, format: ModelXmlPrimitiveType = ModelXmlPrimitiveType.DATETIME): String = {
    DateFormat(format) match {
      case Some(format) => DateUtils.convertDate(date.value, format, "UTC")
      case None         => throw new DravivoRuntimeException("Date format missing for value: " + date)
    }
  }
}
