/*
 * Derives decoded request paths and query strings for OData handling, from either a runtime
 * request or an akka-http Uri, removing the leading slash and the handler root.
 * getCannotProcessUriMessage builds its error text from these helpers.
 */
package com.dravivo.integration.data.odata

import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.util.StringUtil._
import com.dravivo.m2ee.api.IMxRuntimeRequest

import akka.http.scaladsl.model.Uri

object RequestUtil {

  def getParamsString(request: IMxRuntimeRequest): String = {
    // A request without a query string yields an empty string instead of null.
    Option(request.getHttpServletRequest().getQueryString()).fold("")(_.toDecodedUrl)
  }

  def getRequestUri(request: IMxRuntimeRequest): String = {
    // Only the first '/' plus handler name is removed, and only when the path starts with it, so
    // whatever follows keeps its own leading slash.
    if (hasRoot(request, IntegrationConstants.ODataHandler)) {
      request
        .getResourcePath()
        .replaceFirst(
          "/" + IntegrationConstants.ODataHandler,
          ""
        )
    } else {
      request.getResourcePath()
    }
  }

  def removeHeadingSlashAndODataSegment(uri: Uri): Uri.Path = {
    def removeHeadingSlash(path: Uri.Path) = path match {
      case Uri.Path.Slash(tail) => tail
      case path                 => path
    }

    removeHeadingSlash(uri.path) match {
      // For example, '/odata/Orders(1)' gives 'Orders(1)' and '/Orders' gives 'Orders'.
      case Uri.Path.Segment(head, tail) if head == "odata" => removeHeadingSlash(tail)
      case path                                            => path
    }
  }

  def getRequestUri(uri: Uri): String = {
    removeHeadingSlashAndODataSegment(uri).toString().toDecodedUrl
  }

  def hasRoot(request: IMxRuntimeRequest, root: String): Boolean = {
    request.getResourcePath().startsWith("/" + root)
  }

  def getCannotProcessUriMessage(uri: Uri, fullQuery: Option[String] = None): String = {
    // The raw query is decoded only for the message, and an empty query string counts as absent.
    val paramsMessage = uri.rawQueryString
      .filter(_.nonEmpty)
      .fold("")(params => {
        s" with params '${params.toDecodedUrl}'"
      })

    val fullQueryMessage = fullQuery.fold("")(q => s" Combined query: '$q'")
    s"Server cannot process the given uri '${getRequestUri(uri)}'$paramsMessage.$fullQueryMessage"
  }
}
