/*
 * Wraps a java.util.Date and renders it with a date pattern chosen from an XML primitive type,
 * always formatted in UTC. The plain form uses the DATETIME type, and the mapping forms use the
 * mapping's own type.
 */
package com.dravivo.integration.model

import java.util.Date

import scala.math.BigDecimal.RoundingMode
import RoundingMode.RoundingMode

import com.dravivo.integration.model.mappings.ModelValueMappingElement
import com.dravivo.integration.model.microflows.ModelWebServiceOperationParameterMapping
import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType.DATETIME
import com.dravivo.shared.util.DateUtils
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

case class DateValue(date: Date) extends PrimitiveValue {

  override def asJava: AnyRef = date

  override def mkString: String = mkString(DateFormat(DATETIME))

  /**
   * Rounding does not apply to dates, so the rounding mode is ignored here and in the overload
   * below.
   */
  override def mkString(parameterMapping: ModelWebServiceOperationParameterMapping, roundingMode: RoundingMode): String =
    mkString(DateFormat(parameterMapping.getXmlPrimitiveType))

  override def mkString(valueMapping: ModelValueMappingElement, roundingMode: RoundingMode): String =
    mkString(DateFormat(valueMapping.getXmlPrimitiveType))

  /**
   * When no pattern is found, nothing falls back to a default format; the call throws
   * DravivoRuntimeException naming the date.
   */
  def mkString(dateFormat: Option[String]): String = {
    dateFormat match {
      case Some(format) => DateUtils.convertDate(date, format, "UTC")
      case None => throw new DravivoRuntimeException(s"Date format missing for value: $date")
    }
  }

}
