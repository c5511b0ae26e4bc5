/*
 * Abstracts creating a StAX XMLStreamReader over an InputStream, where create may throw
 * XMLStreamException.
 */
package com.dravivo.integration.webservices.publish.handling

trait XMLStreamReaderFactory {
  @throws[javax.xml.stream.XMLStreamException]
  def create(inputStream: java.io.InputStream): javax.xml.stream.XMLStreamReader
}
