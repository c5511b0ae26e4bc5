/*
 * Fans each XML write out to the wrapped source writer and, when tracing is on, to a second writer
 * that renders into an in-memory string. After each write, once the trace text exceeds 4096
 * characters, it is logged at trace level as a numbered chunk tagged with the operation name, and
 * the buffer is emptied. close closes every writer and logs whatever trace text remains as the
 * final chunk.
 */
package com.dravivo.integration.webservices.publish.handling

import javax.xml.stream.{XMLStreamWriter, XMLOutputFactory}
import com.dravivo.logging.ILogNode
import java.io.StringWriter
import scala.collection.mutable.ListBuffer

class XMLStreamWriterWrapper(trace:Boolean, logger:ILogNode, operationName:String, sourceWriter:XMLStreamWriter) extends java.lang.AutoCloseable {

	final private val writers:ListBuffer[XMLStreamWriter] = ListBuffer[XMLStreamWriter]()
	final private val maxBufferLength = 1024 * 4;
	private var logCounter:Long = 0

	// The source writer is added first, so it receives each call before the trace copy does.
	writers += sourceWriter

	final private val traceStringWriter:StringWriter = if (trace) new StringWriter() else null
	if (trace) {
		val xmlWriter: XMLStreamWriter = XMLOutputFactory.newInstance.createXMLStreamWriter(traceStringWriter)
		writers += xmlWriter;
	}

    private def flushIfNeeded {
        if (trace) {
            val stringValue = traceStringWriter.toString;
            // The check runs only after a whole write call, so a chunk can pass the limit. A
            // buffer that grows from 4000 to 4200 characters in one call is logged as one
            // 4200-character chunk.
            if (stringValue.length > maxBufferLength) {
                logger.trace(traceMessage(stringValue))
                traceStringWriter.flush();
                // Clearing the buffer in place lets the trace writer keep appending to the same
                // StringWriter.
                traceStringWriter.getBuffer.setLength(0);
            }
        }
    }

    private def traceMessage(stringValue: String): String = {
		// The counter starts at 0 and is incremented before use, so chunks are numbered from 1
		// over the wrapper's lifetime.
		logCounter += 1
        return s"[$operationName chunk: $logCounter] $stringValue"
    }

    def close(): Unit = {
        for( x <- writers) {
            x.close()
        }
        if (trace) {
            val stringValue = traceStringWriter.toString;
            // Logged even when the buffer is empty, so a traced operation produces at least one
            // chunk.
            logger.trace(traceMessage(stringValue))
            traceStringWriter.flush();
        }
    }

	/**
	 * Each write method forwards the same call to every writer in list order, then checks the
	 * trace buffer.
	 */
	private[handling] def writeStartDocument():Unit = {
        for( x <- writers) {
            x.writeStartDocument()
        }
        flushIfNeeded
    }

	private[handling] def writeStartElement(element:String):Unit = {
        for( x <- writers) {
            x.writeStartElement(element)
        }
        flushIfNeeded
    }

	private[handling] def writeNamespace(prefix:String, xmlNamespace:String):Unit = {
        for( x <- writers) {
            x.writeNamespace(prefix, xmlNamespace)
        }
        flushIfNeeded
    }

	private[handling] def writeEndElement():Unit = {
        for( x <- writers) {
            x.writeEndElement()
        }
        flushIfNeeded
    }

	private[handling] def writeEndDocument():Unit = {
        for( x <- writers) {
            x.writeEndDocument()
        }
        flushIfNeeded
    }

	private[handling] def writeCharacters(text:String):Unit = {
        for( x <- writers) {
            x.writeCharacters(text)
        }
        flushIfNeeded
    }

	private[handling] def writeCData(stringValue:String):Unit = {
        for( x <- writers) {
            x.writeCData(stringValue)
        }
        flushIfNeeded
    }
}
