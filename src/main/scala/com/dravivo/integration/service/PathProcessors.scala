/*
 * Routes a request path to the first processor whose pattern matches it. process tries the
 * processors vector in order, builds the request from the match and stops at the first processor
 * that answers Some. A matching processor that answers None lets the search continue. A pattern
 * that does not match yields None and, with tracing on, logs the pattern.
 */
package com.dravivo.integration.service

import akka.http.scaladsl.model.ContentType
import com.dravivo.integration.rest.publish.RequestType
import com.dravivo.integration.util.IteratorUtil._
import com.dravivo.logging.ILogNode

import scala.util.matching.Regex

trait PathProcessors {
  protected type Processor = RequestType => Option[ResponseType]

  protected val processors: Vector[(Regex, Processor)]

  protected val logger: ILogNode

  /**
    * Pattern used for path parameters; it is shown as "..." when tracing non-matching paths.
    */
  protected val ParameterRegex = "([^/]+)"

  protected def serveContent(content: String, contentType: ContentType): Processor = { restRequest =>
    Some(StringContentResponse(content, contentType))
  }

  protected def redirectStripSlash: Processor = { restRequest =>
    Some(new RedirectResponse(restRequest.request.getHttpServletRequest.getRequestURI.stripSuffix("/")))
  }

  def process(path: String, createRequestType: Regex.Match => RequestType): Option[ResponseType] = {
    processors.firstDefined {
      case (regex, processor) =>
        // findFirstMatchIn is unanchored, so each pattern needs ^ and $ to match the whole path.
        regex.findFirstMatchIn(path).fold(traceNonMatch(path, regex)) { m =>
          processor(createRequestType(m))
        }
    }
  }

  private def traceNonMatch(path: String, regex: Regex): Option[ResponseType] = {
    if (logger.isTraceEnabled) {
      // For example, "^([^/]+)/?$" is traced as ".../?".
      val matching =
        regex
          .toString()
          .replaceAllLiterally(ParameterRegex, "...")
          .stripPrefix("^")
          .stripSuffix("$")
      logger.trace(s"Path '$path' did not match '$matching', continuing...")
    }
    None
  }

}
