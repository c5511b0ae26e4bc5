/*
 * Answers an OData GET in three steps: parse the request path into a query, then either count rows
 * or fetch them from the data storage in the user's execution context. produce picks the branch,
 * and count and entities share the storage and total helpers, which run XPath queries. For a
 * collection, the rows become a feed through Representation, cut to queryLimit per page. For an
 * entry, the first row becomes the entry, and no row gives a 404. The serialization chosen from
 * the request's OData-Version header is handed to WritingResponse as the function that writes the
 * body.
 */
package com.dravivo.integration.odata.publish.query

import akka.actor.ActorSystem
import akka.http.scaladsl.model.{ContentTypes, StatusCodes, Uri}
import com.dravivo.basis.action.Context
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.data.odata.HttpResponse.HttpResponse
import com.dravivo.integration.data.odata.query.ODataQuery
import com.dravivo.integration.data.odata.representation.{ContextUrl, ODataResponseContext}
import com.dravivo.integration.data.odata.serialization.ODataSerialization
import com.dravivo.integration.data.odata.{HttpResponse => Response, ODataException, ODataUtil, OData4Version, StatusErrorResponse}
import com.dravivo.integration.model.odata.{ODataQueryPath, PublishedODataService}
import com.dravivo.integration.odata.publish.ODataAccept._
import com.dravivo.integration.odata.publish.representation.Representation
import com.dravivo.integration.odata.publish.uriparser.ODataUriParser
import com.dravivo.integration.odata.publish.{HttpRequest, ODataModule}
import com.dravivo.integration.rest.publish.{InvalidResponse, ResponseType, StringContentResponse, WritingResponse}
import com.dravivo.integration.util.UriUtil
import com.dravivo.logging.ILogNode

import scala.util.{Failure, Success}

/**
 * The GET of an entity set, one entity, or their $count: the query runs against the data storage
 * under the user's access, and the rows become the feed or entry in the service's format.
 */
class QueryResultProducer(module: ODataModule, request: HttpRequest, path: ODataQueryPath) extends RestResultProducer {
  private val service: PublishedODataService = path.service
  private val integration = module.integration
  private val logger: ILogNode = module.logger
  private implicit val actorSystem: ActorSystem = module.actorSystem
  /**
   * This is the Accept header as read for the service's OData version; it is wrapped in Some
   * because the error answers take an optional Accept.
   */
  private val accept = Some(request.headers.accept(service.model.oDataVersion()))

  def produce(context: Context): HttpResponse[ResponseType] = Response {
    ODataUriParser(path, integration.core, logger, context) match {
      // Only an ODataException becomes an error answer with its own status; any other failure is
      // rethrown to the caller of produce.
      case Failure(e: ODataException) => InvalidResponse(e.statusErrorResponse, accept)
      case Failure(e) => throw e
      case Success(query) if query.isCount => count(context, query)
      case Success(query) => entities(context, query)
    }
  }

  private def storage(context: Context, xpath: String) =
    module.dataShared.dataStorage.query(module.dataShared.dataStorageConverters.asExecutionContext(context), xpath)

  private def total(context: Context, query: ODataQuery): Long =
    // countXpath yields a single Long: the number of matching objects before $skip and $top are
    // applied.
    storage(context, query.countXpath).single[java.lang.Long]().longValue

  /** The count of $count applies $skip and $top. */
  private def count(context: Context, query: ODataQuery): ResponseType = {
    // Example: 25 matches with $skip=20 and $top=10 give max(0, 5)=5, then min(5, 10)=5. A $skip
    // of 30 gives 0 rather than a negative count, and a negative limit means there is no $top.
    val afterSkip = math.max(0L, total(context, query) - query.offset)
    val counted = if (query.limit >= 0) math.min(afterSkip, query.limit) else afterSkip
    StringContentResponse(counted.toString, ContentTypes.`text/plain(UTF-8)`)
  }

  private def entities(context: Context, query: ODataQuery): ResponseType = {
    val entity = query.entity
    // Only the columns needed by the selection, by $expand and by the published associations are
    // retrieved.
    val columns = ODataUtil.getRequiredColumns(context, module.dataShared, query.publishAssociations, entity, query.selection,
      query.expand).columns
    // The rows are read into a Vector because the entry branch reads only the head, while the feed
    // branch both counts the rows and slices them.
    val rows = storage(context, query.xpath)
      .limit(query.limitToRequest).offset(query.offset).sorts(query.sortColumns).columns(columns).limitXPath()
      .withStream(_.toVector)
    val representation = new Representation(integration, service, context, module.metrics, query)
    val serialization = ODataSerialization(service, OData4Version(request.headers.get(HttpHeaders.`OData-Version`)), logger)
    val baseUri = UriUtil.concat(request.rootUrl(integration.http), IntegrationConstants.ODataHandler)
    val responseContext = ODataResponseContext(baseUri, service.model.path, accept.metadata,
      root => ContextUrl(root, entity, query.isEntry, query.contextProjection))
    // The Content-Type header is put on the serialization's extra headers, with the content type
    // the serialization picks for this query.
    val headers = serialization.extraHeaders.set(HttpHeaders.`Content-Type`, serialization.contentType(query).toString)

    if (query.isEntry) {
      rows.headOption match {
        // A key that matches no row answers 404.
        case None => InvalidResponse(StatusErrorResponse.notFound, accept)
        case Some(row) =>
          val entry = representation.entry(entity, representation.rowSource(entity, row))
          WritingResponse(serialization(entry, responseContext, _), StatusCodes.OK, headers)
      }
    } else {
      // Paging asks one row more than a page: if it comes, there is a next page.
      val hasNextPage = entity.model.usePaging && rows.size > query.queryLimit && query.queryLimit >= 0
      // Example: with queryLimit 20, paging on and 21 rows back, hasNextPage is true and the page
      // keeps 20 rows. A negative queryLimit keeps every row and never reports a next page.
      val page = if (query.queryLimit >= 0) rows.take(query.queryLimit.toInt) else rows
      // $inlinecount costs a second storage query for the total, which runs only when the query
      // asks for it.
      val inlineCount = Option.when(query.isInlineCount)(total(context, query))
      val uri = Uri(UriUtil.fullUrl(request.request))
      // The next-page information comes from the full request URL and the handler's base URI.
      val nextPage = query.nextPageInfo(uri, baseUri, hasNextPage)
      val feed = representation.feed(entity, page, inlineCount, nextPage)
      WritingResponse(serialization(feed, responseContext, _), StatusCodes.OK, headers)
    }
  }
}
