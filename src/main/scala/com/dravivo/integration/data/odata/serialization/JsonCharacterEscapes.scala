package com.dravivo.integration.data.odata.serialization

import java.util.Locale

import com.fasterxml.jackson.core.io.{CharacterEscapes, SerializedString}
import com.fasterxml.jackson.core.{JsonpCharacterEscapes, SerializableString}

/**
  * Character escape handler that escapes certain Unicode characters. Uses the escaping scheme from JSONP,
  * and additionally escapes Unicode surrogate characters.
  */
object JsonCharacterEscapes extends CharacterEscapes {
  private val jsonpCharacterEscapes = JsonpCharacterEscapes.instance()

  /**
   * With the standard table, ASCII characters keep the default JSON escapes, so only non-ASCII
   * characters reach getEscapeSequence.
   */
  override def getEscapeCodesForAscii(): Array[Int] = CharacterEscapes.standardAsciiEscapesForJSON()

  override def getEscapeSequence(char: Int): SerializableString = {
    // JSONP escapes take priority; null from both means the character is written unescaped.
    Option(jsonpCharacterEscapes.getEscapeSequence(char))
      .orElse(escapeUnicodeSurrogate(char))
      .orNull
  }

  /**
    * Escapes Unicode surrogate characters, defined as `&#xD800;-&#xDFFF;`, so that they do not end up unescaped
    * in the output.
    *
    * The format in which we escape is `\uxxxx`.
    */
  private def escapeUnicodeSurrogate(char: Int): Option[SerializedString] = {
    val isSurrogate: Boolean = char >= 0xD800 && char <= 0xDFFF
    Option.when(isSurrogate)(new SerializedString("\\u" + char.toHexString.toUpperCase(Locale.ROOT)))
  }
}
