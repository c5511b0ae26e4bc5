/*
 * Streams JSON to a writer through Jackson and, in debug mode, also captures the same JSON as a
 * string. Every write method passes the same call to each generator in turn and returns the
 * wrapper, so calls can be chained. Callers write through these methods and then call close, which
 * returns the captured text or null.
 */
package com.dravivo.integration.rest

import org.codehaus.jackson.JsonGenerator
import org.codehaus.jackson.JsonFactory
import java.io.{StringWriter, Writer}
import scala.collection.mutable.ListBuffer

class JsonGeneratorWrapper(out: Writer, debug: Boolean) {
  /**
   * The generator for out is added first and the debug mirror second, so both receive identical
   * calls in the same order.
   */
  final private val generators = new ListBuffer[JsonGenerator]
  final private val factory = new JsonFactory

  // Scala runs the class body top to bottom, so generators and factory must be declared above this
  // line and above debugStringWriter, or they would still be null here.
  generators += factory.createJsonGenerator(out)

  // In debug mode every write is mirrored into a string buffer that close returns
  final private val debugStringWriter = {
    if (debug) {
      val sw = new StringWriter()
      generators+= factory.createJsonGenerator(sw)
      sw
    } else null
  }

  /**
   * Closing comes before reading the StringWriter so that buffered output reaches it.
   */
  private[rest] def close = {
    generators.foreach(_.close())

    if (debug) {
      debugStringWriter.toString()
    } else null
  }

  /**
   * Setting the escapes on both generators keeps the debug text matching what goes to out.
   */
  private[rest] def setCharacterEscapes(escapes: U2028U2029CharacterEscapes) = {
    generators.foreach(_.setCharacterEscapes(escapes))
  }

  /**
   * Returning this allows chains such as
   * writeStartObject().writeFieldName("a").writeNumber(1).writeEndObject().
   */
  private[rest] def writeStartObject() = {
    generators.foreach(_.writeStartObject())
    this
  }

  private[rest] def writeEndObject() = {
    generators.foreach(_.writeEndObject())
    this
  }

  private[rest] def writeStartArray() = {
    generators.foreach(_.writeStartArray())
    this
  }

  private[rest] def writeEndArray() = {
    generators.foreach(_.writeEndArray())
    this
  }

  private[rest] def writeFieldName(fieldName: String) = {
    generators.foreach(_.writeFieldName(fieldName))
    this
  }

  private[rest] def writeString(string: String) = {
    generators.foreach(_.writeString(string))
    this
  }

  private[rest] def writeNumber(num: Int) = {
    generators.foreach(_.writeNumber(num))
    this
  }

  private[rest] def writeNumber(num: Long) = {
    generators.foreach(_.writeNumber(num))
    this
  }

  private[rest] def writeNumber(num: Double) = {
    generators.foreach(_.writeNumber(num))
    this
  }

  private[rest] def writeNumber(num: Float) = {
    generators.foreach(_.writeNumber(num))
    this
  }

  private[rest] def writeNumber(num: java.math.BigDecimal) = {
    generators.foreach(_.writeNumber(num))
    this
  }

  private[rest] def writeNumber(num: String) = {
    generators.foreach(_.writeNumber(num))
    this
  }

  private[rest] def writeBoolean(bool: Boolean) = {
    generators.foreach(_.writeBoolean(bool))
    this
  }

  private[rest] def writeNull() = {
    generators.foreach(_.writeNull())
    this
  }
}
