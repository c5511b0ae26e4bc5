package com.dravivo.integration.util

import com.dravivo.integration.model.xmlschemas._

object DateFormatUtil {

  /**
   * Quoted 'Z' prints literally, not as an offset.
   */
  private val TimeFormat = "HH:mm:ss.SSS'Z'"

  def retrieveDateFormat(primitiveType: ModelXmlPrimitiveType): String = {
    primitiveType match {
      case ModelXmlPrimitiveType.DATE => "yyyy-MM-dd"
      case ModelXmlPrimitiveType.DATETIME => "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
      case ModelXmlPrimitiveType.TIME => TimeFormat
      // Other primitive types get null, so callers must check first.
      case _ => null
    }
  }

}
