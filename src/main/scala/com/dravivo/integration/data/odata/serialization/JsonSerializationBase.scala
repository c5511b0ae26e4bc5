/*
 * Holds one Jackson factory per instance with custom escapes, plain BigDecimal output and the
 * target Writer left open. generate closes only the generator after f runs, even on failure.
 */
package com.dravivo.integration.data.odata.serialization

import java.io.Writer

import com.fasterxml.jackson.core.{ JsonFactory, JsonGenerator }

import scala.util.Using

trait JsonSerializationBase {
  private val factory: JsonFactory = new JsonFactory()
    .setCharacterEscapes(JsonCharacterEscapes)
    .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN)
    .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)

  protected def generate(writer: Writer)(f: JsonGenerator => Unit): Unit = {
    Using.resource(factory.createGenerator(writer))(f)
  }
}
