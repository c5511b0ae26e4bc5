/*
 * Adds request logging and multipart detection to IMxRuntimeRequest through an implicit class. log
 * checks trace before debug, builds its lazy message only when one of those levels is enabled, and
 * appends headers only at trace level.
 */
package com.dravivo.integration.rest

import akka.http.scaladsl.model.MediaTypes
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.util.UriUtil
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest

object MxRuntimeRequestUtil {

  implicit class RichIMxRuntimeRequest(request: IMxRuntimeRequest) {

    def log(logNode: ILogNode, requestType: String): Unit = {
      lazy val originLog: String = {
        val origin = Option(request.getRemoteAddr).fold("") { address => s" from $address" }
        s"Incoming $requestType request$origin: ${request.getHttpServletRequest.getMethod} ${UriUtil.fullUrl(request)}"
      }

      if (logNode.isTraceEnabled) {
        logNode.trace(originLog + headersLog(HttpHeaders(request)))
      } else if (logNode.isDebugEnabled) {
        logNode.debug(originLog)
      }
    }

    /**
      * @return true if request are multipart form data (File upload), false otherwise,
      */
    def isMultipart: Boolean = Option(request.getHeader(HttpHeaders.`Content-Type`)) exists {
      // This is a substring match, so a Content-Type that carries a boundary parameter still
      // counts as multipart.
      _ contains MediaTypes.`multipart/form-data`.value
    }

  }

  /**
   * Empty headers add nothing; otherwise the headers go on a new line after the origin text.
   */
  private def headersLog(httpHeaders: HttpHeaders): String = httpHeaders match {
    case httpHeaders if httpHeaders.headers.isEmpty =>
      ""
    case httpHeaders =>
      "\n" + httpHeaders.mkStringTrace
  }

}
