/*
 * Converts raw imported values, often strings, into typed Java values, driven either by a meta
 * primitive's type or by a data type. Both entry points share the private helpers. Numbers become
 * int or long directly, and other values are parsed from their string form. Dates are read as XML
 * date-time in UTC, with a fallback parser.
 */
package com.dravivo.integration.importer.handlers

import java.util.Date

import com.dravivo.basis.util.DataType
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.util.CastExtensions._
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.IDataType
import com.dravivo.util.timezone.TimeZoneUtil
import org.apache.xmlbeans.XmlCalendar
import org.xml.sax.SAXException

import scala.util.{Failure, Success, Try}

object RawDataHandler {
  /**
   * A null primitive lookup leaves the Option empty, so .get throws NoSuchElementException. For
   * DateTime the result is epoch milliseconds rather than a Date.
   */
  def getXPathValue(integration: InternalIntegration, entityName: String, primitiveName: String, returnValue: AnyRef): Any = {
    Option(integration.core.getMetaObject(entityName).getMetaPrimitive(primitiveName)).map {
      primitive =>
        primitive.getType match {
          case PrimitiveType.DateTime =>
            parseDate(returnValue).getTime
          case PrimitiveType.Integer =>
            parseInteger(returnValue)
          case PrimitiveType.Long =>
            parseLong(returnValue)
          case _ =>
            returnValue
        }
    }.get
  }

  def parseValueFromString(dataType: IDataType, content: AnyRef): AnyRef = {
    // Only String content is trimmed. The String case below still returns the untrimmed content,
    // so surrounding spaces in text survive.
    val contentTrimmed = content match {
      case str: String =>
        str.trim
      case _ =>
        content
    }
    dataType.getType match {
      case DataTypeEnum.String =>
        content

      case DataTypeEnum.Boolean =>
        dataType.parseValueFromString(String.valueOf(contentTrimmed))

      case DataTypeEnum.Datetime =>
        parseDate(contentTrimmed)

      case DataTypeEnum.Binary =>
        dataType.parseValueFromString(String.valueOf(contentTrimmed))

      case DataTypeEnum.Integer =>
        parseInteger(contentTrimmed)

      case DataTypeEnum.Long =>
        parseLong(contentTrimmed)

      case _ =>
        contentTrimmed match {
          case str: String =>
            dataType.parseValueFromString(str)
          case _ =>
            content
        }
    }
  }

  /**
   * A Number such as 3.9 is truncated to 3 by intValue. Anything else goes through String.valueOf,
   * so "42" gives 42 and "4x" throws NumberFormatException.
   */
  private def parseInteger(value: AnyRef): Integer = {
    value.as[Number]
      .fold(Integer.parseInt(String.valueOf(value)))(_.intValue())
  }

  private def parseLong(value: AnyRef): java.lang.Long = {
    value.as[Number]
      .fold(java.lang.Long.parseLong(String.valueOf(value)))(_.longValue())
  }

  private def parseDate(value: AnyRef): Date = {
    value match {
      case date: Date =>
        date
      case _ =>
        RawDataHandler.parseXMLDate(String.valueOf(value)) match {
          case Some(date) =>
            date
          case None =>
            throw new SAXException(s"Can't parse date from value '$value'")
        }
    }
  }

  // Tries the XML date format in UTC first, falling back to the generic date parser
  private def parseXMLDate(value: String): Option[Date] = {
    Try {
      val xmlCalendar = new XmlCalendar(value)
      xmlCalendar.setTimeZone(TimeZoneUtil.getUTCTimeZone)
      xmlCalendar.getTime
    } match {
      case Success(time) =>
        Option(time)
      case Failure(_: IllegalArgumentException) =>
        // Option turns a null from DataType.parseDate into None, which makes parseDate throw a
        // SAXException naming the value.
        Option(DataType.parseDate(value))
      case Failure(e) =>
        throw e
    }
  }
}
