/*
 * Writes a published REST result onto the runtime response, for one of two response kinds. A
 * ValueResponse sets the status (with the reason phrase when one is given) and the headers, then
 * logs the content as text. It then sets UTF-8 unless the content is binary, and streams the
 * value. A WritingResponse sets the status, headers and UTF-8, then passes its writeContent
 * callback to the response's write helper.
 */
package com.dravivo.integration.rest.publish

import java.nio.charset.StandardCharsets

import com.dravivo.basis.value.{BinaryValue, PrimitiveValue}
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.http.LogContext
import com.dravivo.integration.http.MxRuntimeResponseUtil.RichIMxRuntimeResponse
import com.dravivo.integration.util.DravivoValueUtil.RichPrimitiveValue
import com.dravivo.m2ee.api.IMxRuntimeResponse
import org.apache.commons.io.IOUtils

import scala.util.Using

object RestResult {

  def apply(responseType: ResponseType, response: IMxRuntimeResponse, logContext: LogContext): Unit = {
    responseType match {
      case ValueResponse(content, headers, statusCode, reasonPhrase) =>
        value(response, statusCode.intValue, reasonPhrase, content, headers, logContext)
      case writingResponse: WritingResponse => writeResponse(response, writingResponse, logContext)
    }
  }

  private def value(
      response: IMxRuntimeResponse,
      statusCode: Int,
      reasonPhrase: Option[String],
      content: Option[PrimitiveValue],
      headers: HttpHeaders,
      logContext: LogContext
  ): Unit = {
    reasonPhrase match {
      case Some(phrase) => response.setStatus(statusCode, phrase)
      case None         => response.setStatus(statusCode)
    }

    headers.foreach((k, v) => response.addHeader(k, v))

    response.log(logContext, content.map(_.stringValue))
    // The encoding is set before streamResponseContent writes the body, so text content goes out
    // as UTF-8.
    setResponseContentEncoding(response, content)
    streamResponseContent(response, content)
  }

  private def writeResponse(
      response: IMxRuntimeResponse,
      writingResponse: WritingResponse,
      logContext: LogContext
  ): Unit = {
    response.setStatus(writingResponse.statusCode.intValue)
    writingResponse.headers.foreach((k, v) => response.addHeader(k, v))

    setUtf8Encoding(response)
    response.write(logContext)(writingResponse.writeContent)
  }

  private def setResponseContentEncoding(
      response: IMxRuntimeResponse,
      content: Option[PrimitiveValue]
  ): Unit = {
    // Missing content sets no encoding, and binary values keep whatever encoding the response
    // already has. Every other value type gets UTF-8.
    content.foreach {
      case _: BinaryValue =>
      case _              => setUtf8Encoding(response)
    }
  }

  private def setUtf8Encoding(response: IMxRuntimeResponse): Unit = {
    response.setCharacterEncoding(StandardCharsets.UTF_8.toString)
  }

  def streamResponseContent(response: IMxRuntimeResponse, content: Option[PrimitiveValue]): Unit = {
    content.foreach {
      case binary: BinaryValue =>
        // Copies binary.value() into the response output stream; Using.resources closes both
        // resources afterwards, even when the copy throws.
        Using.resources(binary.value(), response.getOutputStream)(IOUtils.copy)
      // Non-binary values are rendered with mkString and written as text through the response
      // writer.
      case other: PrimitiveValue => response.getWriter.write(other.mkString())
    }
  }

}
