/*
 * Sends a request path to the first regex-keyed processor, in list order, that matches and returns
 * a response; subclasses supply the list.
 */
package com.dravivo.integration.service.rest.documentation

import com.dravivo.integration.service.{RedirectResponse, ResponseType, StringContentResponse}
import com.dravivo.m2ee.api.IMxRuntimeRequest

import scala.util.matching.Regex

abstract class RegexProcessors {
  type Processor = (Regex.Match, IMxRuntimeRequest) => Option[ResponseType]
  val pathProcessors: List[(Regex, Processor)]

  def serveContent(content: String, contentType: String): Processor = {
    (_, _) => Some(new StringContentResponse(content, contentType))
  }

  /**
   * Removes one trailing slash from the request URI, so "/docs/" redirects to "/docs".
   */
  def redirectStripSlash: Processor = (_, request) => Some(new RedirectResponse(request.getHttpServletRequest.getRequestURI.stripSuffix("/")))

  // Returns the response of the first processor whose regex matches the path and which yields a response
  def process(path: String, request: IMxRuntimeRequest): Option[ResponseType] = {
    // Because map on a List is strict, every matching processor runs before find keeps the first
    // defined result.
    pathProcessors.map({
      case (regex, f) => regex.findFirstMatchIn(path).flatMap(m => f(m, request))
    }).find(_.isDefined).flatten
  }
}
