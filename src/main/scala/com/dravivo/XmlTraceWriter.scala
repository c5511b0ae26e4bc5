/*
 * Mirrors each XML write to the given stream writer. When tracing is on, it also writes to a
 * second writer backed by an in-memory buffer, whose text is logged at trace level in numbered
 * chunks. Every write method applies the call to all writers in order, then checks the buffer;
 * past 4096 characters, the buffer is logged and cleared. close closes every writer and logs the
 * remainder as a final chunk.
 */
package com.dravivo

import java.io.StringWriter
import javax.xml.stream.{XMLOutputFactory, XMLStreamWriter}

import com.dravivo.logging.ILogNode

import scala.collection.mutable.ListBuffer

class XmlTraceWriter(private val traceEnabled: Boolean, private val logNode: ILogNode, private val label: String, writer: XMLStreamWriter) extends AutoCloseable {
	private val writers = ListBuffer[XMLStreamWriter]()
	private var chunkCount = 0L

	writers += writer

	/**
	 * Null when tracing is off; every use is guarded by traceEnabled.
	 */
	private val buffer: StringWriter = if (this.traceEnabled) {
		val writer = new StringWriter()
		val writer2 = XMLOutputFactory.newInstance.createXMLStreamWriter(writer)
		writers += writer2
		writer
	} else {
		null
	}
	private def getChunkSize: Int = 4096
	private def getChunkCount = this.chunkCount
	private def setChunkCount(value: Long) = this.chunkCount = value
	private def getBuffer2 = this.buffer

	private def flushIfLarge(): Unit = {
		if (this.traceEnabled) {
			val s = getBuffer2.toString

			if (s.length > getChunkSize) {
				this.logNode.trace(this.wrapChunk(s))
				getBuffer2.flush()
				// Clearing the buffer makes the next chunk hold only text written after this
				// point.
				getBuffer2.getBuffer.setLength(0)
			}
		}
	}

	private def wrapChunk(s: String) = {
		// Chunks are numbered from 1, counting the final one logged by close.
		setChunkCount(getChunkCount + 1)
		s"[${this.label} chunk: ${this.getChunkCount}] $s"
	}

	override def close(): Unit = {
		this.writers.foreach(_.close)

		if (this.traceEnabled) {
			val s = this.buffer.toString
			this.logNode.trace(this.wrapChunk(s))
			this.buffer.flush()
		}
	}

	def startDocument(): Unit = {
		this.writers.foreach(_.writeStartDocument)
		flushIfLarge()
	}

	def startElement(elementName: String): Unit = {
		this.writers.foreach(_.writeStartElement(elementName))
		flushIfLarge()
	}

	def writeNamespace(prefix: String, namespaceUri: String): Unit = {
		this.writers.foreach(_.writeNamespace(prefix, namespaceUri))
		flushIfLarge()
	}

	def endElement(): Unit = {
		this.writers.foreach(_.writeEndElement)
		flushIfLarge()
	}

	def endDocument(): Unit = {
		this.writers.foreach(_.writeEndDocument)
		flushIfLarge()
	}

	def writeCharacters(text: String): Unit = {
		this.writers.foreach(_.writeCharacters(text))
		flushIfLarge()
	}

	def writeCData(data: String): Unit = {
		this.writers.foreach(_.writeCData(data))
		flushIfLarge()
	}
}
