/*
 * Converts a raw value to the Java type of a primitive's declared meta type, found through the
 * core by entity and primitive name. DateTime values become epoch milliseconds, Integer and Long
 * values come from a Number or are parsed from the string form, and other types pass through
 * unchanged.
 */
package com.dravivo.integration.model

import com.dravivo.basis.util.DataType
import com.dravivo.core.internal.ICore
import com.dravivo.integration.util.CastExtensions.SafeCast
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive
import com.dravivo.util.timezone.TimeZoneUtil
import org.apache.xmlbeans.XmlCalendar
import org.xml.sax.SAXException

import java.util.Date
import scala.util.{Failure, Success, Try}

object RawDataHandler {

  def getXPathValue(core: ICore, entityName: String, primitiveName: String, returnValue: AnyRef): Any = {
    core.getMetaObject(entityName).getMetaPrimitive(primitiveName).getType match {
      // getTime returns epoch milliseconds, so callers get a long number here, not a Date.
      case IMetaPrimitive.PrimitiveType.DateTime => parseDate(returnValue).getTime
      case IMetaPrimitive.PrimitiveType.Integer => parseInteger(returnValue)
      case IMetaPrimitive.PrimitiveType.Long => parseLong(returnValue)
      case _ => returnValue
    }
  }

  private def parseInteger(value: AnyRef): Integer =
    // A Number is narrowed with intValue, so 3.9 gives 3; other values are parsed from their
    // string form and throw NumberFormatException if not integral.
    value.as[Number].fold(Integer.parseInt(String.valueOf(value)))(_.intValue)

  private def parseLong(value: AnyRef): java.lang.Long =
    value.as[Number].fold(java.lang.Long.parseLong(String.valueOf(value)))(_.longValue)

  private def parseDate(value: AnyRef): Date = value match {
    case d: Date => d
    case _ =>
      parseXMLDate(String.valueOf(value)).getOrElse(
        throw new SAXException(s"Can't parse date from value '$value'")
      )
  }

  // Tries the XML schema date format first and falls back to the generic date parser
  private def parseXMLDate(value: String): Option[Date] =
    Try {
      val xmlCalendar: XmlCalendar = new XmlCalendar(value)
      // The zone is set to UTC before getTime, so the returned instant is computed in UTC.
      xmlCalendar.setTimeZone(TimeZoneUtil.getUTCTimeZone)
      xmlCalendar.getTime
    } match {
      case Success(time) => Option(time)
      // Only an IllegalArgumentException falls back to DataType.parseDate; any other failure is
      // rethrown below.
      case Failure(_: IllegalArgumentException) => Option(DataType.parseDate(value))
      case Failure(e) => throw e
    }

}
