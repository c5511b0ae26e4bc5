/*
 * Wraps a Jackson streaming parser over an input stream so callers pull one token at a time, each
 * paired with its field name and optional text.
 */
package com.dravivo.integration.importer.json

import java.io.InputStream

import com.fasterxml.jackson.core.{JsonFactory, JsonToken}

class JsonTokenizer(jsonStream: InputStream) extends AutoCloseable {

  private val factory = new JsonFactory()
  private val jsonParser = factory.createParser(jsonStream)

  def next() = {
    // Advancing first makes the name and text read below describe this token.
    val token = jsonParser.nextToken()
    val currentName = jsonParser.getCurrentName
    // A JSON null carries no text value
    val value = if (jsonParser.getCurrentToken == JsonToken.VALUE_NULL) {
      None
    } else {
      Some(jsonParser.getText)
    }
    TokenInfo(token, currentName, value)
  }

  override def close(): Unit = jsonStream.close()
}
