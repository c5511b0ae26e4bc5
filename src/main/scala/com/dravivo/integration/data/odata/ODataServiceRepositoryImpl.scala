/*
 * Fetches an OData feed for a query against a consumed service. It derives the endpoint URI and an
 * optional request body from the query and service, then passes the feed call to `callWithRetry`.
 * `callWithRetry` supplies the HTTP headers and returns the parsed feed tags as a Try.
 */
package com.dravivo.integration.data.odata

import java.net.URI

import com.dravivo.basis.action.Context
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.data.odata.reader.FeedTag
import com.dravivo.integration.model.odata.ODataQuery
import org.apache.http.HttpEntity

import scala.util.Try

class ODataServiceRepositoryImpl(requestFactory: ServiceProvidesFeed, callWithRetry: CallWithRetry)
  extends ODataServiceRepository {

  override def retrieveFeed(context: Context, service: ConsumedODataService, oDataQuery: ODataQuery): Try[Vector[FeedTag]] = {
    val uri = location(oDataQuery, service)
    val body = requestBody(oDataQuery, service)
    // request function with service, location and request body filled in
    val makeRequestFunction = (httpHeaders: HttpHeaders) =>
      requestFactory.fromService(service).callServiceFeed(uri, body)(httpHeaders)
    callWithRetry(context, service)(makeRequestFunction)
  }

  private def location(oDataQuery: ODataQuery, service: ConsumedODataService): URI = service.endpointLocation(oDataQuery).toUri

  /**
   * The body depends on the service's OData version and query segment setting; None means no body
   * is sent.
   */
  private def requestBody(oDataQuery: ODataQuery, service: ConsumedODataService): Option[HttpEntity] = oDataQuery.requestBody(
    service.oDataVersion,
    service.useQuerySegment)
}
