/*
 * Adds logging, writing and content-type helpers to runtime responses. Each write logs the status
 * line, plus headers and body at trace level, before Using writes to and closes the response
 * writer.
 */
package com.dravivo.integration.http

import akka.http.scaladsl.model.ContentType
import com.dravivo.http.HttpHeaders
import com.dravivo.m2ee.api.IMxRuntimeResponse

import java.io.{StringWriter, Writer}
import scala.util.Using

object MxRuntimeResponseUtil {
  implicit class RichIMxRuntimeResponse(val response: IMxRuntimeResponse) extends AnyVal {

    def log(logContext: LogContext, content: Option[String]): Unit = {
      lazy val outgoingLog =
        s"Outgoing response:\nHTTP/1.1 ${response.getHttpServletResponse.getStatus}"

      if (logContext.logger.isTraceEnabled()) {
        // The body is skipped for HEAD requests and when no content was given.
        logContext.logger.trace(
          outgoingLog +
            headersLog(HttpHeaders(response)) +
            content.filter(_ => !logContext.isHeadOperation).fold("")("\n\n" + _)
        )
      } else if (logContext.logger.isDebugEnabled()) {
        logContext.logger.debug(outgoingLog)
      }
    }

    def write[T](logContext: LogContext)(writeContent: Writer => T): T = {
      if (logContext.logger.isTraceEnabled()) {
        // Buffer the content so it can be logged before being written to the response
        Using.resource(new StringWriter()) { writer =>
          // The callback's result is returned after the buffered text has been logged and copied
          // out by the String overload.
          val result = writeContent(writer)
          val content = writer.toString
          write(logContext, content)
          result
        }
      } else {
        // Without trace, nothing is buffered: the status is logged first and the callback writes
        // straight into the response writer.
        log(logContext, None)
        Using.resource(response.getWriter)(writeContent)
      }
    }

    def write(logContext: LogContext, content: String): Unit = {
      if (logContext.logger.isTraceEnabled()) {
        log(logContext, Some(content))
      } else {
        log(logContext, None)
      }
      Using.resource(response.getWriter)(_.write(content))
    }

    def setContentType(contentType: ContentType): Unit = {
      response.setContentType(contentType.mediaType.value)
      // The charset is set only when the content type carries one, e.g. text/plain with UTF-8 also
      // sets the encoding to UTF-8.
      contentType.charsetOption.foreach(charset => response.setCharacterEncoding(charset.value))
    }

    private def headersLog(httpHeaders: HttpHeaders): String = {
      if (httpHeaders.headers.isEmpty) {
        ""
      } else {
        s"\n${httpHeaders.mkStringTrace}"
      }
    }
  }
}
