/*
 * Converts cell values to Java objects, and the implicit class turns an absent optional value into
 * null.
 */
package com.dravivo.integration.data.odata

trait DataCellValue {
  def asJava: Object
}

object DataCellValue {
  final implicit class RichOptionDataCellValue(val dataColumnValue: Option[DataCellValue]) extends AnyVal {
    def asJava: Object = dataColumnValue.map(_.asJava).orNull
  }
}
