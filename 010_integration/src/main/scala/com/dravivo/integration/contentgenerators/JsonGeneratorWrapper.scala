/*
 * Sends every JSON write to one Jackson generator per target writer: the caller's writer, plus a
 * StringWriter when debug logging is enabled. Each write method repeats the same call on every
 * generator in creation order and returns the wrapper, so calls can be chained. Because of this,
 * the debug copy holds exactly the same tokens as the real output. close() finishes every
 * generator and only then logs the mirrored text.
 */
package com.dravivo.integration.contentgenerators

import java.io.{Closeable, StringWriter, Writer}
import java.math.{BigDecimal => JavaBigDecimal}

import org.codehaus.jackson.{JsonFactory, JsonGenerator}
import com.dravivo.integration.rest.U2028U2029CharacterEscapes
import com.dravivo.logging.ILogNode

import scala.collection.mutable.ListBuffer

class JsonGeneratorWrapper(out: Writer, logger: ILogNode) extends Closeable {
  private final val generators = new ListBuffer[JsonGenerator]
  private final val factory = new JsonFactory
  // When debug logging is on, all output is mirrored here and logged on close
  val debugWriter = if (logger.isDebugEnabled()) new StringWriter else null

  /**
   * Each writer gets its own generator. AUTO_CLOSE_TARGET decides whether closing that generator
   * also closes the writer; both calls below keep the default true, so close() also closes the
   * caller's writer.
   */
  private def addWriter(writer: Writer, isAutoClose: Boolean = true) {
    val generator = factory.createJsonGenerator(writer)
    generator.setFeature(JsonGenerator.Feature.AUTO_CLOSE_TARGET, isAutoClose)
    generators += generator
  }

  // This runs during construction. The caller's writer is added first, so each token reaches it
  // before the debug copy.
  addWriter(out)
  if (debugWriter != null) addWriter(debugWriter)

  /**
   * Closing a generator flushes its buffered output. The debug text is therefore read only after
   * the loop, when it is complete.
   */
  override def close() {
    generators foreach {
      _.close()
    }
    if (debugWriter != null) {
      logger.debug(debugWriter.toString)
    }
  }

  /**
   * The escapes are applied to every generator, so the logged copy is escaped the same way as the
   * real output.
   */
  def setCharacterEscapes(escapes: U2028U2029CharacterEscapes) {
    generators foreach {
      _.setCharacterEscapes(escapes)
    }
  }

  def writeStartObject() = {
    generators foreach {
      _.writeStartObject()
    }
    this
  }

  def writeEndObject() = {
    generators foreach {
      _.writeEndObject()
    }
    this
  }

  def writeStartArray() = {
    generators foreach {
      _.writeStartArray()
    }
    this
  }

  def writeEndArray() = {
    generators foreach {
      _.writeEndArray()
    }
    this
  }

  def writeFieldName(fieldName: String) = {
    generators foreach {
      _.writeFieldName(fieldName: String)
    }
    this
  }

  def writeString(string: String) = {
    generators foreach {
      _.writeString(string: String)
    }
    this
  }

  def writeNumber(num: scala.Int) = {
    generators foreach {
      _.writeNumber(num: scala.Int)
    }
    this
  }

  def writeNumber(num: scala.Long) = {
    generators foreach {
      _.writeNumber(num: scala.Long)
    }
    this
  }

  def writeNumber(num: scala.Double) = {
    generators foreach {
      _.writeNumber(num: scala.Double)
    }
    this
  }

  def writeNumber(num: scala.Float) = {
    generators foreach {
      _.writeNumber(num: scala.Float)
    }
    this
  }

  def writeNumber(num: JavaBigDecimal) = {
    generators foreach {
      _.writeNumber(num: JavaBigDecimal)
    }
    this
  }

  /**
   * Jackson writes this text unquoted as a raw number, so the caller must pass valid numeric text.
   */
  def writeNumber(num: String) = {
    generators foreach {
      _.writeNumber(num: String)
    }
    this
  }

  def writeBoolean(bool: Boolean) = {
    generators foreach {
      _.writeBoolean(bool: scala.Boolean)
    }
    this
  }

  def writeNull() = {
    generators foreach {
      _.writeNull()
    }
    this
  }

}
