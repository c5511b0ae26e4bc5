/*
 * Adds logging and a multipart check to runtime requests; trace level adds the headers to the
 * origin line that debug level logs alone.
 */
package com.dravivo.integration.http

import akka.http.scaladsl.model.MediaTypes
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.util.UriUtil.fullUrl
import com.dravivo.m2ee.api.IMxRuntimeRequest

object MxRuntimeRequestUtil {
  implicit class RichIMxRuntimeRequest(request: IMxRuntimeRequest) {

    def log(logContext: LogContext): Unit = {
      // Lazy, so the string is only built when trace or debug is enabled; a null remote address
      // drops the " from" part.
      lazy val originLog: String =
        "Incoming request" + Option(request.getRemoteAddr).fold("")(" from " + _) +
          s": ${request.getHttpServletRequest.getMethod} ${fullUrl(request)}"

      if (logContext.logger.isTraceEnabled()) {
        logContext.logger.trace(s"$originLog${headersLog(HttpHeaders(request))}")
      } else if (logContext.logger.isDebugEnabled()) {
        logContext.logger.debug(originLog)
      }
    }

    def isMultipart: Boolean =
      // Substring match, so a Content-Type with a boundary parameter still counts as multipart.
      Option(request.getHeader(HttpHeaders.`Content-Type`)).exists(_.contains(MediaTypes.`multipart/form-data`.value))
  }

  private def headersLog(httpHeaders: HttpHeaders): String = {
    if (httpHeaders.headers.isEmpty) {
      ""
    } else {
      s"\n${httpHeaders.mkStringTrace}"
    }
  }
}
