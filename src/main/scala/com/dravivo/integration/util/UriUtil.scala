/*
 * Builds URL strings. concat adds a slash only when the first part lacks a trailing one, and
 * fullUrl rebuilds a request's URL with its query string.
 */
package com.dravivo.integration.util

import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.m2ee.api.IMxRuntimeRequest
import javax.servlet.http.HttpServletRequest

object UriUtil {
  def concat(uri1: String, uri2: String): String =
    if (uri1.endsWith("/")) s"$uri1$uri2"
    else s"$uri1/$uri2"

  def fullUrl(request: IMxRuntimeRequest): String =
    fullUrl(request.getHttpServletRequest)

  def fullUrl(request: HttpServletRequest): String = {
    val requestUrl = request.getRequestURL
    // Without a query string, the plain request URL is returned with no question mark.
    request.getQueryString.toOption match {
      case Some(queryString) => s"$requestUrl?$queryString"
      case None => s"$requestUrl"
    }
  }
}
