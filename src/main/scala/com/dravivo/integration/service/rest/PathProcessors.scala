/*
 * Matches a request path against an ordered list of regex and processor pairs, and firstDefined
 * over them decides the response. Each match builds the request object through the supplied
 * factory, and misses are traced. Helpers make processors that serve fixed content or redirect.
 */
package com.dravivo.integration.service.rest

import akka.http.scaladsl.model.ContentType
import com.dravivo.integration.rest.publish.RequestType
import com.dravivo.integration.service.{RedirectResponse, ResponseType, StringContentResponse}
import com.dravivo.integration.util.IteratorUtil._
import com.dravivo.logging.ILogNode

import scala.util.matching.Regex

trait PathProcessors[T <: RequestType] {

  protected type Processor = T => Option[ResponseType]
  protected val processors: Vector[(Regex, Processor)]

  protected val logger: ILogNode

  /**
   * One path segment as a capture group; traceNonMatch shows this exact text as '...'.
   */
  protected val ParameterRegex = """([^/]+)"""

  protected def serveContent(content: String, contentType: ContentType): Processor =
    (_: T) => Some(StringContentResponse(content, contentType))

  protected def redirectStripSlash: Processor = {
    (restRequest: T) =>
      // Strips one trailing slash from the URI, so '/a/b/' becomes '/a/b'.
      Some(
        RedirectResponse(
          restRequest.request.getHttpServletRequest.getRequestURI.stripSuffix("/")))
  }

  def process(path: String, createRequestType: Regex.Match => T): Option[ResponseType] = {
    processors firstDefined { case (regex, processor) =>
      regex.findFirstMatchIn(path).fold(traceNonMatch(path, regex))(m =>
        processor.apply(createRequestType(m)))
    }
  }

  private def traceNonMatch(path: String, regex: Regex): Option[ResponseType] = {
    if (logger.isTraceEnabled) {
      // For example, '^items/([^/]+)$' is logged as 'items/...'.
      val matching = regex.toString()
        .replaceAllLiterally(ParameterRegex, "...")
        .stripPrefix("^")
        .stripSuffix("$")
      logger.trace(s"Path '$path' did not match '$matching', continuing...")
    }
    None
  }

}
