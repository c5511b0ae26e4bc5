/*
 * Maps an XML primitive type to a date or time pattern string, returning None for types with no
 * such pattern.
 */
package com.dravivo.integration.model

import com.dravivo.integration.model.xmlschemas._

object DateFormat {

  private val TimeFormat = "HH:mm:ss.SSS'Z'"

  /**
   * Option(null) yields None, so the null fallback below becomes None rather than Some(null).
   */
  def apply(primitiveType: ModelXmlPrimitiveType): Option[String] = Option {
    primitiveType match {
      case ModelXmlPrimitiveType.DATE => "yyyy-MM-dd"
      case ModelXmlPrimitiveType.DATETIME => "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
      case ModelXmlPrimitiveType.TIME => TimeFormat
      // Other primitive types have no date format.
      case _ => null
    }
  }

}
