/*
 * Adds writeItem and writeItems to JsonGeneratorWrapper through an implicit class. They turn Scala
 * and Java values into JSON tokens, choosing the token by each value's runtime type. writeItems
 * wraps a list in a JSON array and writes each element with writeItem.
 */
package com.dravivo.integration.contentgenerators

import java.io.InputStream
import java.math.{BigDecimal => JavaBigDecimal}
import java.text.DecimalFormat
import java.util.Date

import com.dravivo.integration.rest.RestException
import com.dravivo.integration.util.InputStreamUtil._

object JsonGeneratorWrapperUtil {

  implicit class JsonGeneratorWrapperExtensions(generator: JsonGeneratorWrapper) {

    def writeItem(item: Any, decimalFormat: DecimalFormat) = {
      item match {
        case null =>
          generator.writeNull()

        case string: String =>
          generator.writeString(string)

        // The stream is read completely and written as a base64 JSON string.
        case inputStream: InputStream =>
          generator.writeString(handleInputStream(inputStream))

        case integer: Int =>
          generator.writeNumber(integer)

        case long: Long =>
          generator.writeNumber(long)

        // Doubles and floats pass through decimalFormat and go out as raw number text, so the
        // pattern sets the digits. For example, the pattern "0.00" turns 3.14159 into 3.14.
        case double: Double =>
          generator.writeNumber(decimalFormat.format(double))

        case float: Float =>
          generator.writeNumber(decimalFormat.format(float))

        case bigDecimal: JavaBigDecimal =>
          generator.writeNumber(bigDecimal)

        case boolean: Boolean =>
          generator.writeBoolean(boolean)

        // Dates are written as epoch milliseconds.
        case date: Date =>
          generator.writeNumber(date.getTime)

        // Every other type, including nested lists, ends serialization with a 500 error.
        case _ =>
          throw new RestException(500, "Unsupported type in JSON serialization: '" + item.getClass.getName + "'")

      }

      generator
    }

    /**
     * An empty list produces []. The wrapper is returned by writeEndArray.
     */
    def writeItems(items: List[Any], decimalFormat: DecimalFormat) = {
      generator.writeStartArray()
      items foreach {
        writeItem(_, decimalFormat)
      }
      generator.writeEndArray()
    }

    private def handleInputStream(inputStream: InputStream): String = {
      val result = inputStream.getBase64String
      inputStream.close()
      result
    }

  }

}
