/*
 * Fetches an OData feed over HTTP and parses every page into feed tags, following next links until
 * a page has none. callServiceFeed builds the default headers, then recurses through
 * getAllRequestedPages, which fetches each page with retrieveServiceFeed. retrieveServiceFeed
 * sends its request through the abstract call method, which implementations supply. A Left from
 * any page ends the paging and is returned unchanged.
 */
package com.dravivo.integration.data.odata

import java.io.{ByteArrayInputStream, InputStream}
import java.net.URI

import akka.http.scaladsl.model.MediaTypes._
import cats.syntax.either._
import com.dravivo.http.{ConsumedHttpResponse, HttpHeaders}
import com.dravivo.integration.data.odata.ProvidesFeed.Result
import com.dravivo.integration.data.odata.reader._
import com.dravivo.integration.model.rest.ModelODataVersion
import com.dravivo.integration.model.services.ModelHttpMethod
import org.apache.http.HttpEntity

import scala.util.Try

object ProvidesFeed {
  /**
   * Left holds either the thrown failure or a non-success response; Right holds what the success
   * handler produced.
   */
  type Result[T] = Either[Try[ConsumedHttpResponse], T]
}

trait ProvidesFeed {
  protected val oDataVersion: ModelODataVersion

  def callServiceFeed(
    uri: URI,
    entity: Option[HttpEntity] = None)(implicit
    headers: HttpHeaders): Result[Vector[FeedTag]] = {
    // ODATA4 lists JSON before Atom in the Accept header; the older versions ask only for Atom.
    val accept = oDataVersion match {
      case ModelODataVersion.ODATA2 | ModelODataVersion.ODATA3 =>
        List(`application/atom+xml`)
      case ModelODataVersion.ODATA4 =>
        List(`application/json`, `application/atom+xml`)
    }

    // The defaults are built first and the caller's implicit headers are then applied through
    // overrideWith.
    val newHeaders = new HttpHeaders(
      Vector(HttpHeaders.Accept -> accept.map(_.toString).mkString(", ")) ++
        optionalContentTypeHeader(entity.nonEmpty)
    ).overrideWith(headers)

    getAllRequestedPages(Vector(), uri, entity, newHeaders)
  }

  def callHeaders(uri: URI)(implicit headers: HttpHeaders): Result[HttpHeaders] =
    call(HttpRequest(ModelHttpMethod.HEAD, uri, headers, None))(_.headers)

  /**
   * The transient-failure handler defaults to doing nothing.
   */
  def call[T](request: HttpRequest)(
    handleSuccess: ConsumedHttpResponse => T,
    handleTransientFailure: ConsumedHttpResponse => Unit = _ => ()): Result[T]

  def callContent(uri: URI)(implicit headers: HttpHeaders): Result[Option[InputStream]] =
    call(HttpRequest(ModelHttpMethod.GET, uri, headers)) { response =>
      response.content.map(new ByteArrayInputStream(_))
    }

  // Keeps following next links, collecting the tags of every page
  private def getAllRequestedPages(
    acc: Vector[FeedTag],
    uri: URI,
    entity: Option[HttpEntity],
    headers: HttpHeaders): Result[Vector[FeedTag]] =
    retrieveServiceFeed(uri, entity, headers).flatMap { feedTags =>
      val allPartialFeed = acc ++ feedTags
      // Only the first NextLink counts, and it is resolved against the current page, so a relative
      // href such as "Items?$skip=20" becomes a sibling of the current URI.
      val nextLink: Option[URI] = feedTags.collectFirst { case link: NextLink => uri.resolve(link.href) }
      nextLink match {
        case Some(linkToFollow) =>
          // The same entity is sent again on each page, so a POST query stays a POST while paging.
          getAllRequestedPages(allPartialFeed, linkToFollow, entity, headers)
        case None =>
          allPartialFeed.asRight[Try[ConsumedHttpResponse]]
      }
    }

  private def retrieveServiceFeed(
    uri: URI,
    entity: Option[HttpEntity],
    httpHeaders: HttpHeaders): Result[Vector[FeedTag]] = {
    // A body switches the request to POST; without one it is a GET.
    val method = if (entity.isEmpty) ModelHttpMethod.GET else ModelHttpMethod.POST
    val request = HttpRequest(method, uri, httpHeaders, entity)
    call(request) { successfulResponse =>
      val mediaType = successfulResponse.headers.contentType.map(_.mediaType)
      // An empty response body yields no tags, and the string content is parsed from its UTF-8
      // bytes.
      successfulResponse.stringContent.toVector.flatMap { s =>
        FeedParser(mediaType, oDataVersion).parse(new ByteArrayInputStream(s.getBytes(java.nio.charset.StandardCharsets.UTF_8)))
      }
    }
  }

  private def optionalContentTypeHeader(defined: Boolean): Option[(String, String)] =
    Option.when(defined)(HttpHeaders.`Content-Type` -> `text/plain`.toString)

}
