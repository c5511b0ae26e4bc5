package com.dravivo

import java.io.StringWriter
import javax.xml.stream.{XMLOutputFactory, XMLStreamWriter}

import com.dravivo.logging.ILogNode

import scala.collection.mutable.ListBuffer

class ChunkedXmlWriter(traceEnabled: Boolean, logNode: ILogNode, prefix: String,
                       writer: XMLStreamWriter) {

  private def getWriters: ListBuffer[XMLStreamWriter] = writers

  private var chunkCount: Long = 0
  private val writers: ListBuffer[XMLStreamWriter] = new ListBuffer[XMLStreamWriter]()
  // The caller's writer is always first, and every write call goes to each writer in list order.
  writers += writer
  // When tracing, everything written is also copied into this buffer
  private val buffer: StringWriter = if (traceEnabled) {
    val traceWriter: StringWriter = new StringWriter
    // The trace copy writes into a StringWriter of its own, so trace output is kept apart from the
    // real output.
    writers += XMLOutputFactory.newInstance.createXMLStreamWriter(traceWriter)
    traceWriter
  } else null

  private def getChunkSize: Int = 4096

  private def getChunkCount: Long = chunkCount

  private def setChunkCount(value: Long): Unit = {
    this.chunkCount = value
  }

  private def getBuffer: StringWriter = buffer

  private def flushChunkIfFull(): Unit = {
    if (traceEnabled) {
      val s: String = getBuffer.toString
      // A chunk is logged only after the buffer passes 4096 characters, so a chunk can be bigger.
      // For example, 4000 buffered characters plus a 500-character text are logged as one chunk of
      // 4500.
      if (s.length > getChunkSize) {
        logNode.trace(formatChunk(s))
        getBuffer.flush()
        // Clearing the buffer makes the next chunk start empty.
        getBuffer.getBuffer.setLength(0)
      }
    }
  }

  private def formatChunk(s: String): String = {
    // Chunk numbers start at 1 and go up by one for each logged chunk, the final one included.
    setChunkCount(getChunkCount + 1)
    "[" + prefix + " chunk: " + getChunkCount + "] " + s
  }

  /**
    * Closes all writers and outputs all remaining buffered text
    */
  def close() {
    // The writers are closed before the rest of the buffer is logged. A final chunk is logged even
    // when the buffer is empty.
    getWriters.foreach(x => x.close())
    if (traceEnabled) {
      val s: String = getBuffer.toString
      logNode.trace(formatChunk(s))
      getBuffer.flush()
    }
  }

  /**
    * Writes an XML version header.
    */
  def writeStartDocument() {
    getWriters.foreach(x => x.writeStartDocument())
    flushChunkIfFull()
  }

  /**
    * Writes a start tag with the given local name.
    */
  def writeStartElement(name: String) {
    getWriters.foreach(x => x.writeStartElement(name))
    flushChunkIfFull()
  }

  /**
    * Writes the given namespace prefix and its associated URI.
    */
  def writeNamespace(namespacePrefix: String, namespaceUri: String) {
    getWriters.foreach(x => x.writeNamespace(namespacePrefix, namespaceUri))
    flushChunkIfFull()
  }

  /**
    * Writes a ending element tag (e.g. "&lt;/element_name&gt;").
    */
  def writeEndElement() {
    getWriters.foreach(x => x.writeEndElement())
    flushChunkIfFull()
  }

  /**
    * Writes any ending element tags for elements not exited yet (e.g. "&lt;/element_name&gt;").
    */
  def writeEndDocument() {
    getWriters.foreach(x => x.writeEndDocument())
    flushChunkIfFull()
  }

  /**
    * Write a single piece of character data.
    */
  def writeCharacters(text: String) {
    getWriters.foreach(x => x.writeCharacters(text))
    flushChunkIfFull()
  }

  /**
    * Writes a CDATA section containing the given text.
    */
  def writeCData(text: String) {
    getWriters.foreach(x => x.writeCData(text))
    flushChunkIfFull()
  }

}
