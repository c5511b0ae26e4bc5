/*
 * Mirrors an XML writing session onto one or two targets: every call goes to a Woodstox stream
 * writer for the source writer and, when trace logging is on, to a second stream writer that fills
 * an in-memory buffer. After each write, the buffer is logged as a numbered chunk and emptied once
 * it grows past a size limit. Each write method returns the wrapper itself, so calls can be
 * chained. Closing the wrapper closes the stream writers, finishes the illegal-character handler
 * and logs whatever is still buffered.
 */
package com.dravivo.integration.xml

import java.io.{StringWriter, Writer}

import com.ctc.wstx.stax.WstxOutputFactory
import com.dravivo.logging.ILogNode
import org.codehaus.stax2.XMLStreamWriter2

import scala.xml.Node

class XMLStreamWriterWrapper(logger: ILogNode, operationName: String, sourceWriter: Writer) extends AutoCloseable {
  private final val factory = new WstxOutputFactory()
  private final val invalidCharHandler = new IllegalCharHandler(logger, factory)
  /**
   * The trace buffer is created only if trace logging is enabled at construction time. Without it,
   * writers holds just sourceWriter and only one stream writer is made.
   */
  private final val traceStringWriter = if (logger.isTraceEnabled) {
    Some(new StringWriter())
  } else {
    None
  }
  private final val writers = Vector(sourceWriter) ++ traceStringWriter
  /**
   * There is one stream writer per target, and each call is applied to them in the same order, so
   * the trace text follows the same event sequence as the real output.
   */
  private final val xmlWriters = writers.map(w => factory.createXMLStreamWriter(w).asInstanceOf[XMLStreamWriter2])

  private final val maxBufferLength = 4096

  private var logCounter = 0L

  /**
   * The check runs after each write, so a chunk can exceed the limit. For example, a buffer that
   * reaches 5000 characters is logged whole and then emptied, while one at exactly 4096 waits for
   * the next write.
   */
  private def flushIfNeeded(): Unit = {
    traceStringWriter.foreach(writer => {
      val stringValue = writer.toString
      if (stringValue.length > maxBufferLength) {
        logger.trace(traceMessage(stringValue))
        writer.flush()
        writer.getBuffer.setLength(0)
      }
    })
  }

  /**
   * The counter is shared by periodic and final logging, so chunks are numbered 1, 2, 3 and so on
   * in the order they are logged.
   */
  private def traceMessage(stringValue: String): String = {
    logCounter += 1
    s"[$operationName chunk: $logCounter] $stringValue"
  }

  /**
   * The remainder is logged even if it is empty, and it gets the next chunk number.
   */
  override def close(): Unit = {
    xmlWriters.foreach(_.close())
    invalidCharHandler.finish()

    traceStringWriter.foreach(writer => {
      val stringValue = writer.toString
      logger.trace(traceMessage(stringValue))
      writer.flush()
      writer.close()
    })
  }

  def writeStartDocument: XMLStreamWriterWrapper = {
    xmlWriters.foreach(_.writeStartDocument())
    flushIfNeeded()
    this
  }

  def writeStartDocument(encoding: String, version: String): XMLStreamWriterWrapper = {
    xmlWriters.foreach(_.writeStartDocument(encoding, version))
    flushIfNeeded()
    this
  }

  def setPrefix(prefix: String, uri: String): XMLStreamWriterWrapper = {
    xmlWriters.foreach(_.setPrefix(prefix, uri))
    flushIfNeeded()
    this
  }

  def setDefaultNamespace(uri: String): XMLStreamWriterWrapper = {
    xmlWriters.foreach(_.setDefaultNamespace(uri))
    flushIfNeeded()
    this
  }

  def writeStartElement(element: String): XMLStreamWriterWrapper = {
    xmlWriters.foreach(_.writeStartElement(element))
    flushIfNeeded()
    this
  }

  def writeStartElement(namespaceURI: String, localName: String): XMLStreamWriterWrapper = {
    xmlWriters.foreach(_.writeStartElement(namespaceURI, localName))
    flushIfNeeded()
    this
  }

  def writeNamespace(prefix: String, namespaceURI: String): XMLStreamWriterWrapper = {
    xmlWriters.foreach(_.writeNamespace(prefix, namespaceURI))
    flushIfNeeded()
    this
  }

  def writeEndElement: XMLStreamWriterWrapper = {
    xmlWriters.foreach(_.writeEndElement())
    flushIfNeeded()
    this
  }

  def writeEndDocument: XMLStreamWriterWrapper = {
    xmlWriters.foreach(_.writeEndDocument())
    flushIfNeeded()
    this
  }

  def writeAttribute(localName: String, value: String): XMLStreamWriterWrapper = {
    xmlWriters.foreach(_.writeAttribute(localName, value))
    flushIfNeeded()
    this
  }

  def writeAttribute(xmlNamespace: String, localName: String, value: String): XMLStreamWriterWrapper = {
    xmlWriters.foreach(_.writeAttribute(xmlNamespace, localName, value))
    flushIfNeeded()
    this
  }

  def writeCharacters(text: String): XMLStreamWriterWrapper = {
    xmlWriters.foreach(_.writeCharacters(text))
    flushIfNeeded()
    this
  }

  def writeCData(stringValue: String): XMLStreamWriterWrapper = {
    xmlWriters.foreach(_.writeCData(stringValue))
    flushIfNeeded()
    this
  }

  private def writeRaw(content: String): XMLStreamWriterWrapper = {
    xmlWriters.foreach(_.writeRaw(content))
    flushIfNeeded()
    this
  }

  /**
   * The node's string form goes through writeRaw, so it reaches both writers verbatim, without the
   * escaping that writeCharacters would apply.
   */
  def writeXml(node: Node): XMLStreamWriterWrapper = {
    writeRaw(node.toString())
  }

}
