package com.dravivo.integration.webservices.call.multipart

import java.io.{InputStream, OutputStream}

import org.apache.http.entity.AbstractHttpEntity

case class MultipartEntity(body: InputStream, attachments: Vector[Attachment], boundary: String, mainContentId: String, rootType: String) extends AbstractHttpEntity {

  private val TWO_DASHES = "--".getBytes

  private val Crlf = "\r\n".getBytes

  /**
   * The body is prepended so it is always the first part, labelled with mainContentId and the
   * message's media type, ahead of the attachments.
   */
  private val parts: Vector[Attachment] =
    Attachment(
      body,
      s"""application/xop+xml;charset=utf-8;type="$rootType"""",
      mainContentId
    ) +: attachments

  /**
   * -1 reports an unknown length, so the entity is sent streamed.
   */
  override def getContentLength(): Long = -1

  override def getContent(): InputStream = content.orNull

  override def writeTo(outputStream: OutputStream): Unit = {
    //parts are the body and attachments of the soap
    parts foreach {
      part =>
        outputStream.write(TWO_DASHES)
        outputStream.write(boundary.getBytes)
        outputStream.write(Crlf)
        part.writeHeader(outputStream)
        outputStream.write(Crlf)
        part.writeContent(outputStream)
        outputStream.write(Crlf)
    }
    //boundary ending
    outputStream.write(TWO_DASHES)
    outputStream.write(boundary.getBytes)
    // Trailing dashes form the closing delimiter "--boundary--".
    outputStream.write(TWO_DASHES)
    outputStream.write(Crlf)
  }

  /**
   * The body stream is read once, so the entity cannot be written again.
   */
  override def isRepeatable(): Boolean = false

  override def isStreaming(): Boolean = true

  private val content = None
}
