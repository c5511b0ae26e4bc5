package com.dravivo.integration.webservices.call.multipart

import java.io.{InputStream, OutputStream}

import org.apache.commons.io.IOUtils

case class Attachment(stream: InputStream, contentType: String, contentId: String) {
  private val ContentTypeHeader = "Content-Type: ".getBytes
  private val ContentIdHeader = "Content-ID: ".getBytes
  private val Crlf = "\r\n".getBytes

  /**
   * Each header line ends with CRLF. Values are encoded with the platform default charset.
   */
  def writeHeader(out: OutputStream) {
    out.write(ContentTypeHeader)
    out.write(contentType.getBytes)
    out.write(Crlf)
    out.write(ContentIdHeader)
    out.write(contentId.getBytes)
    out.write(Crlf)
  }

  /**
   * Reads the stream from its current position, so content is written only once.
   */
  def writeContent(out: OutputStream): Unit = IOUtils.copy(stream, out)
}
