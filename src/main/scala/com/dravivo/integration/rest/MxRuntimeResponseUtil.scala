/*
 * Extends runtime responses with logging and content-type helpers through an implicit value class.
 * With trace enabled, the writer-based log buffers the body, logs status, headers and body, then
 * copies it to the response; otherwise it logs only the status line at debug and writes directly.
 */
package com.dravivo.integration.rest

import java.io.{StringWriter, Writer}

import akka.http.scaladsl.model.ContentType
import com.dravivo.http.HttpHeaders
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeResponse

object MxRuntimeResponseUtil {

  final implicit class RichIMxRuntimeResponse(val response: IMxRuntimeResponse) extends AnyVal {

    def log(logger: ILogNode, responseType: String, content: Option[String]): Unit = {
      // Lazy, so the status text is built only when trace or debug uses it.
      lazy val outgoingLog = s"""Outgoing $responseType response:""" + s"\nHTTP/1.1 ${response.getHttpServletResponse.getStatus}"

      if (logger.isTraceEnabled) {
        logger.trace(outgoingLog + headersLog(HttpHeaders(response)) + content.fold("")("\n\n" + _))
      } else if (logger.isDebugEnabled) {
        logger.debug(outgoingLog)
      }
    }

    def log[T](logger: ILogNode, responseType: String)(write: Writer => T): T = {
      if (logger.isTraceEnabled()) {
        // Buffer the output so it can be logged before it is sent
        val writer = new StringWriter()
        val result = write(writer)
        val content = writer.toString
        log(logger, responseType, Some(content))
        // Reached only after write returns, so an exception in write sends no body.
        response.getWriter.write(content)
        result
      } else {
        log(logger, responseType, None)
        write(response.getWriter)
      }
    }

    def setContentType(contentType: ContentType): Unit = {
      response.setContentType(contentType.mediaType.value)
      // A content type without charset leaves the response encoding unchanged.
      contentType.charsetOption.foreach(charset => response.setCharacterEncoding(charset.value))
    }

    private def headersLog(httpHeaders: HttpHeaders): String = {
      // With no headers, nothing is added, avoiding an empty trailing line.
      if (httpHeaders.headers.isEmpty) {
        ""
      } else {
        "\n" + httpHeaders.mkStringTrace
      }
    }

  }

}
