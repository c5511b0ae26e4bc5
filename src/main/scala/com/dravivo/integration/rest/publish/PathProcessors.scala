/*
 * Routes a request path through an ordered list of regex and processor pairs. process hands the
 * pairs to firstDefined, and for each pair it matches the path against the regex. On a match it
 * calls the processor with a request built from the match, and on a miss it yields None. Implicit
 * adapters lift simpler functions to the full processor signature, which also takes a
 * context-created callback.
 */
package com.dravivo.integration.rest.publish

import akka.http.scaladsl.model.ContentType
import com.dravivo.basis.action.Context
import com.dravivo.integration.util.IteratorUtil.RichIterable

import scala.collection.immutable.Vector
import scala.util.matching.Regex

trait PathProcessors {
  protected type Processor = (RequestType, Context => Unit) => Option[ResponseType]

  protected val processors: Vector[(Regex, Processor)]

  protected val logger: com.dravivo.logging.ILogNode

  implicit def ignoreContext(processor: (RequestType) => Option[ResponseType]): Processor =
    (requestType, contextCreated) => processor(requestType)

  /**
   * Because the argument is by-name, the wrapped expression is evaluated again on every call, not
   * once.
   */
  implicit def ignoreRequestTypeAndContext(processor: => Option[ResponseType]): Processor = (_, _) => processor

  protected def serveContent(content: String, contentType: ContentType): Processor =
    ignoreRequestTypeAndContext(Some(StringContentResponse(content, contentType)))

  protected def redirectStripSlash: Processor =
    ignoreContext { restRequest =>
      // Only one trailing slash is removed, so /rest/items/ redirects to /rest/items.
      val url = restRequest.request.getHttpServletRequest.getRequestURI.stripSuffix("/")
      logger.debug("Redirecting to " + url)
      Some(RedirectResponse(url))
    }

  def process(
    path: String,
    createRequestType: Regex.Match => RequestType,
    onContextCreated: Context => Unit
  ): Option[ResponseType] =
  {
    processors.firstDefined {
      case (regex, processor) =>
        regex.findFirstMatchIn(path) match {
          case None =>
            traceNonMatch(path, regex)
          case Some(m) =>
            processor(createRequestType(m), onContextCreated)
        }
    }
  }

  private def traceNonMatch(path: String, regex: Regex): Option[ResponseType] = {
    if (logger.isTraceEnabled) {
      val matching =
        // Makes the pattern readable in the log, for example ^/items/([^/]+)/?$ becomes /items/...
        regex.toString.replace("""([^/]+)""", "...").stripPrefix("^").stripSuffix("/?$")
      logger.trace("Path '" + path + "' did not match '" + matching + "', continuing...")
    }
    None
  }
}
