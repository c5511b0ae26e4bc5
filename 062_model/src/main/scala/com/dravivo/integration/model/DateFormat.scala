package com.dravivo.integration.model

import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType
import com.dravivo.integration.util.DateFormatUtil

/**
 * The date format of an XML primitive type; None for a type that is no date.
 */
object DateFormat {
  def apply(primitiveType: ModelXmlPrimitiveType): Option[String] = Option(DateFormatUtil.retrieveDateFormat(primitiveType))
}
