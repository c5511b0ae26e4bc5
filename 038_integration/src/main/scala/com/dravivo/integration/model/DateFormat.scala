package com.dravivo.integration.model

import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType
import com.dravivo.integration.util.DateFormatUtil

/** The date format of a date, time or date-time type; None for other types. */
object DateFormat {
  def apply(primitiveType: ModelXmlPrimitiveType): Option[String] = Option(DateFormatUtil.retrieveDateFormat(primitiveType))
}
